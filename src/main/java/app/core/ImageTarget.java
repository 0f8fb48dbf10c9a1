/*
 * Picasso target that shows a downloaded bitmap in its ImageView, caches it under fileName, and
 * broadcasts the outcome. The constructor stores every setting and tags the view with this target.
 * The callbacks then use imageType to choose between the bitmap as received and a scaled, rounded
 * copy, and use saveMode to choose external storage or a JPEG through the context.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ImageTarget implements com.squareup.picasso.Target {
	public ImageView imageView;
	public String fileName = "";
	public int width = 120;
	public int height = 120;
	public String imageType = "";
	public Context context;
	public String saveMode;
	public ImageTarget(Context context, String filename, ImageView imageView, int width, int height, String imageType, String saveMode) {
		this.fileName = filename;
		this.imageView = imageView;
		this.width= width;
		this.height = height;
		this.imageType = imageType;
		this.context = context;
		this.saveMode = saveMode;
		// Picasso holds its target weakly: the view keeps this loader until the image comes
		imageView.setTag(this);
	}
	
	/**
	 * Broadcasts success before touching the view. Any exception after that is swallowed, so
	 * receivers may get success without a shown or saved image.
	 */
	@Override
    public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
		try{
			context.sendBroadcast(new Intent("IMAGE_LOAD_SUCCESS"));
			// "square" and "big" show the bitmap as received; any other imageType, including the
			// empty default, gets the width by height copy rounded with 10.
			if(imageType.equals("square") || imageType.equals("big")){
				imageView.setImageBitmap(bitmap);
			}else{
				// Other types are scaled to width x height, then rounded with 10.
				imageView.setImageBitmap(AppUtils.roundBitmap(AppUtils.scaleBitmap(bitmap, width, height), 10));
			}
			// The unscaled bitmap is saved, not the one shown.
			if(saveMode.equals("SAVE_EXTERNAL")){
				AppUtils.saveBitmapExternal(bitmap, fileName);
			}else{
				AppUtils.saveJpeg(context, bitmap, fileName);
			}
			
		}catch (Exception e) {
			
		}
    }

	@Override
	public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
		// The failure broadcast is sent outside the try, so receivers hear it even if the view
		// handling below throws.
		context.sendBroadcast(new Intent("IMAGE_LOAD_FAILED"));
		try{
			// Only "big" images are hidden on failure.
			if(imageType.equals("big")){
				imageView.setVisibility(View.GONE);
			}
			if(imageType.equals("square")){
			}
		}catch(Exception e){}
		
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
