package code.magic.streamlive.libs;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * An image loader that is ready to display images as soon as it is constructed.
 */
public class MyImageLoader extends ImageLoader {

	public MyImageLoader(Context context) {
		init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
	}
}
