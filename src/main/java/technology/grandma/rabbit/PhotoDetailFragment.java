/*
 * Shows one zoomable image whose file name comes from the fragment's arguments. newInstance stores
 * the name, onCreate reads it back, and onCreateView loads it first from assets/images and, if
 * that fails, from the app's internal files directory. While the view exists the host's action bar
 * is hidden, and onDestroyView drops the image from the view.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import uk.co.senab.photoview.PhotoView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import technology.grandma.margriver.R;

public class PhotoDetailFragment extends Fragment {

    private String imageName;

    private PhotoView photoView;

    public PhotoDetailFragment() {
    }

    /**
     * The name is stored under the key "name", which onCreate reads back. Both places must use the same
     * key.
     */
    public static PhotoDetailFragment newInstance(String name) {
        Bundle args = new Bundle();

        args.putString("name", name);

        PhotoDetailFragment fragment = new PhotoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments were set by newInstance; a fragment built with the bare
        // constructor has no arguments here.
        imageName = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_detailed, container, false);

        photoView = rootView.findViewById(R.id.photo_detailed_imageView);

        //load from assets
        try (InputStream ims = requireActivity().getAssets().open("images/" + imageName)) {
            //try to load from assets first
            Drawable d = Drawable.createFromResourceStream(getResources(), null, ims, imageName);
            // The asset is decoded straight from the open stream; the try-with-resources closes it
            // afterwards.
            photoView.setImageDrawable(d);

        } catch (IOException ignored) {
            //load from internal storage if the asset is not available
            Context context = requireActivity().getApplicationContext();
            // openFileInput throws FileNotFoundException, an IOException, when the file is absent,
            // so decodeFile runs only if the file exists.
            try (FileInputStream ims = context.openFileInput(imageName)) {
                // The file is decoded by its full path under getFilesDir rather than from the
                // stream just opened.
                Bitmap b = BitmapFactory.decodeFile( context.getFilesDir() + "/" + imageName);
                photoView.setImageBitmap(b);

            } catch (IOException ex) {
                //something went wrong
            }
        }

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            // Hides the action bar so the image can use the whole screen.
            actionBar.hide();
       }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        //cleanup imageview
        if (photoView != null) {
            // Clearing the drawable releases the image together with the destroyed view.
            photoView.setImageDrawable(null);
        }
        photoView = null;

        super.onDestroyView();
    }

}
