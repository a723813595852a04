/*
 * Declares an empty generic interface whose type parameter must be MapItem or a subtype.
 */
package technology.grandma.rabbit;

interface BoundedContainer<T extends MapItem> {
}
