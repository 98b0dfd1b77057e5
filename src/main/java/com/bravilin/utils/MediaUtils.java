/*
 * Turns media files into small preview bitmaps and picks MIME-based icons, extensions and storage
 * folders for chat attachments. Thumbnail requests from the Uri and MediaFile overloads end in
 * getThumbnail(Context, String, String, String). That method checks FileProvider's thumbnail
 * cache, then branches on video, audio or image, downsamples, fixes EXIF rotation, caches the
 * square and returns a rounded-corner copy. Encrypted files are first decrypted into a temporary
 * file in the media cache folder, which is deleted once its thumbnail is built. One static
 * MediaPlayer plays notification sounds from the assets, and playSound and stopPlayback are
 * synchronized on the class around it.
 */
package com.bravilin.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.bravilin.R;
import com.bravilin.android.camera.dcim.DCIMHelper;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.services.media.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaUtils {
	private static final String TAG = "MediaUtils";

	private final static String QLIQ_PHOTO = "QliqPhoto";
	private final static String QLIQ_AUDIO = "QliqAudio";
	private static final String QLIQ_DOCS = "QliqDocs";

	/**
	 * Edge length in pixels of generated thumbnails: decoded images, the audio icon and video
	 * frames are all brought to a 128 by 128 square.
	 */
	private static final int THUMBNAIL_SIZE = 128;

	/**
	 * Chooses the recording extension in getNewMediaFile: ".mp4" on API level 10 and above, ".3gp"
	 * below.
	 */
	public static boolean AAC_SUPPORTED = Build.VERSION.SDK_INT>=10;
	/**
	 * Name prefix decryptFile uses for its temporary file when no file name is given.
	 */
	public static String DECRYPTED = "decrypted";

	// Images
	public static final String IMAGE_ALL = "image/*";
	public static final String IMAGE_PNG = "image/png";

	// Audio
	public static final String AUDIO_ALL = "audio/*";
	public static final String AUDIO_MP4 = "audio/mp4";
	public static final String AUDIO_3GP = "audio/3gp";

	/**
	 * Timestamp pattern for new photo and audio file names; it resolves to the second.
	 */
	public static String SIMPLE_DATE_FORMAT = "yyyyMMdd_HHmmss";

	// Image types
	public final static String[] imageTypes = { "image/tiff", "image/x-tiff",
			"image/jpeg", "image/jpg", "image/pjpeg", "image/gif", "image/png",
			"image/bmp", "image/x-icon", "image/x-xbitmap", "image/x-xbm",
			"image/xbm", "jpg", "jpeg", "png", "PNG", "xbm", "gif", "bmp" };

	// Audio types
	public final static String[] audioTypes = { "audio/aiff", "audio/x-aiff",
			"audio/mpeg3", "audio/x-mpeg-3", "audio/wav", "audio/x-wav", "mp3",
			"wav", "MP3", "WAV", "aiff", "audio/mpeg",
			"audio/mp4", "audio/3gp"};

	// Video types
	public final static String MP4 = "mp4";
	public final static String VIDEO = "video";
	/**
	 * Like the other type arrays, mixes full MIME types and bare extensions, and lookups compare
	 * by exact, case-sensitive equality.
	 */
	public final static String[] videoTypes = {MP4, "video/mp4", "3gp", "video/3gp"};

	// Documents types
	public final static String TXT = "txt";
	public final static String TEXT = "text";
	public final static String WORD = "word";
	public final static String DOC = "doc";
	public final static String PDF = "pdf";
	public final static String XLS = "xls";
	public final static String EXCEL = "excel";
	public final static String SPREADSHEETML = "spreadsheetml";
	public final static String RTF = "rtf";
	public final static String FILE_ALL = "*/*";
	/**
	 * isDocumentFile tests membership here by exact match, so a type with parameters or different
	 * case is not treated as a document.
	 */
	public final static String[] documentsTypes = { "text/rtf", RTF,
			"application/msexcel", XLS, "xlsx", TXT, "text/plain",
			"application/pdf", "application/txt", "application/vnd.msword",
			"application/vnd.ms-excel",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.ms-office", "application/msword", DOC, "docx",
			PDF, "application/x-pdf", "application/octet-stream",
			"application/zip"};

	public final static String[] pdfTypes = { "application/pdf", PDF, "application/x-pdf" };

	/**
	 * Default corner radius used by the one-argument getRoundedCornerBitmap.
	 */
	private static final float mRoundCornerPx12 = 12f;
	public static final float mRoundCornerPx4 = 4f;

	/**
	 * The one player shared by playSound and stopPlayback; it is null when nothing was started or
	 * after the completion listener has released it.
	 */
	private static MediaPlayer mp;
	/**
	 * The prepared listener sets this false and the completion listener sets it true.
	 */
	private static boolean isPlaybackCompleted;

	/**
	 * These prefix tests take only full MIME types; bare extensions such as "mp4" from videoTypes
	 * give false.
	 */
	public static boolean isVideo(String mimeType) {
		return mimeType != null && mimeType.startsWith("video/");
	}

	public static boolean isAudio(String mimeType) {
		return mimeType != null && mimeType.startsWith("audio/");
	}

	public static boolean isImage(String mimeType) {
		return mimeType != null && mimeType.startsWith("image/");
	}

    public static boolean isWebFile(String mimeType){
        return mimeType != null && (mimeType.startsWith("text/html") || mimeType.startsWith("text/php"));
    }

    /**
     * Prefix tests, so a type with parameters such as "text/plain; charset=utf-8" still matches.
     */
    public static boolean isTextFile(String mimeType){
        return mimeType != null && (mimeType.startsWith("text/plain") || mimeType.startsWith("text/csv") || mimeType.startsWith("text/xml"));
    }

	public static boolean isDocumentFile(String mimeType) {
		if (mimeType != null) {
			for (String type : documentsTypes) {
				if (mimeType.equals(type)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isPdf(String mimeType) {
		// Unlike the exact-match checks, this lowercases and looks for "pdf" anywhere, so
		// "application/x-pdf" and "APPLICATION/PDF" both count.
		return mimeType != null && mimeType.toLowerCase().contains(PDF);
	}

	/**
	 * Returns the text after the last dot, or "" when there is no dot or the path ends with one:
	 * "a.b.jpg" gives "jpg", "name." gives "".
	 */
	public static String getExtenstion(String path){
		String result = "";
		if(!TextUtils.isEmpty(path)){
			int ind = path.lastIndexOf('.');
			if(ind >= 0 && ind < path.length() - 1){
				result = path.substring(ind+1);
			}
		}
		return result;
	}

    /**
     * Without a frame it returns only the overlay icon scaled to 128, neither cached nor rounded.
     * Otherwise the frame is scaled to 128, the source recycled if a copy was made, and an
     * 85-pixel overlay drawn at offset 21, near the centre since (128 - 85) / 2 is 21.5. The
     * overlaid square is cached under path unrounded, and a rounded-corner copy is returned.
     */
    public static Bitmap getVideoThumbnail(Context context, String path, Bitmap video) {
        if (video == null) {
            Bitmap video_overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.videooverlay);

            return Bitmap.createScaledBitmap(video_overlay, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
        }

        Bitmap videoResult = Bitmap.createScaledBitmap(video, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
        if (video != videoResult) {
            video.recycle();
        }
        Bitmap video_overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.videooverlay);

        Canvas canvas = new Canvas(videoResult);

        Matrix matrix = new Matrix();
        matrix.postTranslate(21, 21);

        Bitmap overlayResult = Bitmap.createScaledBitmap(video_overlay, 85, 85, false);

        canvas.drawBitmap(overlayResult, matrix, null);

        Bitmap result = getRoundedCornerBitmap(videoResult);

        if (path != null) {
            FileProvider.setThumbnail(context, path, videoResult);
        }

        return result;
    }

	/**
	 * Resolves the Uri to a local file, downloading it when that fails, and passes its absolute
	 * path both as the file to read and as the cache key; if both fail the path stays null and the
	 * cache is skipped.
	 */
	public static Bitmap getThumbnail(Activity activity, Uri uri, String mimeType) {
		Bitmap result = null;
        File file = UriPathUtils.getFile(activity, uri);
		
		if (file == null) {
			 file = FileUtils.downloadFile(activity, uri);
		}
		
		String path = null;
		if (file != null) {
			path = file.getAbsolutePath();
		}
		
		result = getThumbnail( activity,  path,  path,  mimeType);
		return result;
	}

	/**
	 * Rotates by the EXIF orientation of the image at uri, recycling the input when a new bitmap
	 * is made. Zero rotation returns the input unchanged, a rotation with a null bitmap returns a
	 * generic image icon, and on any error whatever result held at that point is returned.
	 */
	public static Bitmap fixRotation(Context context, Uri uri, Bitmap bitmap){
		Bitmap result = bitmap;
		try{
			int rotation = ExifUtils.getExifOrientation(context, uri);
			if(rotation != 0){
				if (bitmap != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					if(bitmap != tmpBitmap){
						bitmap.recycle();
					}
					result = tmpBitmap;
				}else{
					result = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_group_image);
				}

			}
		}catch(Throwable throwable){
			throwable.printStackTrace();
		}
		return result;
	}

	// cacheKey - if not null, the thumbnail is read from and stored in the thumbnail cache
	public static Bitmap getThumbnail(Context context, String filePath, String cacheKey, String mimeType) {
		// A cache hit is returned as stored, which for images is the rotated but unrounded square,
		// while a fresh image result is returned rounded. The MIME type is guessed from the
		// extension only when none is passed. Files the decoder cannot size give null, and any
		// Throwable gives the unsupported-file icon.
		Bitmap tempBitmap = null, result = null;
        // MICRO_KIND applies only to the MediaStore fallback below; the first video attempt asks
        // for MINI_KIND.
        int mKind = MediaStore.Video.Thumbnails.MICRO_KIND;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight = THUMBNAIL_SIZE;
	    options.outWidth = THUMBNAIL_SIZE;

		try{
			if(cacheKey != null){
				result = FileProvider.getThumbnail(context, cacheKey);
				if(result != null){
					return result;
				}
			}

			if(mimeType == null){
				String extension = getExtenstion(filePath);
				if(!TextUtils.isEmpty(extension)){
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}

			}
			boolean isVideo = isVideo(mimeType);

			if (isVideo) {
				Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);

				// extractThumbnail crops the frame around its centre to a 128 square, so the video
				// is cropped rather than stretched before the overlay is added.
				if(videoThumbnail != null){
					return getVideoThumbnail(context, cacheKey, ThumbnailUtils.extractThumbnail(videoThumbnail, THUMBNAIL_SIZE, THUMBNAIL_SIZE));
				}

				// Fallback when no frame can be decoded: -1 means MediaStore has no id for the
				// path, leaving tempBitmap null so only the overlay icon is returned.
				long imageId = Helper.getVideoIdByPath(context, filePath);
				if (imageId != -1) {
					tempBitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), imageId, mKind, options);
				}
                return getVideoThumbnail(context, cacheKey, tempBitmap);
			} else if(isAudio(mimeType)) {
				// Audio files always get the same scaled icon, cached under cacheKey like a real
				// thumbnail.
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_audio_file);
				tempBitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
				if(bitmap != tempBitmap){
					bitmap.recycle();
				}
				if(cacheKey != null){
					FileProvider.setThumbnail(context, cacheKey, tempBitmap);
				}
				return tempBitmap;
			}
			
            
            // reduce bitmap size to avoid OutOfMemory exception
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Only width and height are read, with no pixel memory allocated; zeroing outWidth and
            // outHeight first lets the check below catch files the decoder cannot read.
            bitmapOptions.inJustDecodeBounds = true;
            bitmapOptions.outWidth = 0;
            bitmapOptions.outHeight = 0;
            bitmapOptions.inSampleSize = 1;
            BitmapFactory.decodeFile(filePath, bitmapOptions);
            
            if (bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0) {
                // calculate best scaling factor
                int scale = Math.max(Math.max((bitmapOptions.outWidth + THUMBNAIL_SIZE - 1) / THUMBNAIL_SIZE,
                        (bitmapOptions.outHeight + THUMBNAIL_SIZE - 1) / THUMBNAIL_SIZE), 1);
                // round the scaling factor up to the next power of two
                if (scale > 1 && (scale & (scale - 1)) != 0) {
                    // Clears the lowest set bit until one remains, then doubles. A 700 by 300
                    // image gives max(827 / 128, 427 / 128) = max(6, 3) = 6, which becomes 4 and
                    // then 8; a 1000 by 600 image gives max(8, 5) = 8, already a power of two, so
                    // this block is skipped.
                    while ((scale & (scale - 1)) != 0) {
                        scale &= scale - 1;
                    }
                    scale <<= 1;
                }
                
                // reload the bitmap using scaling factor
                bitmapOptions.inSampleSize = scale;
                // The decoder applies power-of-two sample sizes exactly, so each side of the
                // decoded image is at most 128 pixels before the final resize.
                bitmapOptions.inJustDecodeBounds = false;
                tempBitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
                // The resize ignores aspect ratio, so non-square images are stretched to 128 by
                // 128.
                result = Bitmap.createScaledBitmap(tempBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
                if(tempBitmap != result){
                    tempBitmap.recycle();
                }
                tempBitmap = null; // to avoid accidental bug

                // we need to add this step since for photos from camera bitmap generated here would be rotated for 90 degrees.
				result = fixRotation(context, Uri.fromFile(new File(filePath)), result);

				// The cache gets the rotated square before rounding; each return makes a fresh
				// rounded copy.
				if (cacheKey != null) {
					FileProvider.setThumbnail(context, cacheKey, result);
				}
				return getRoundedCornerBitmap(result);
			}
		} catch (Throwable e){
			// Covers decode failures and OutOfMemoryError, so callers get an icon rather than an
			// exception.
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_unsupported_file);
		}
		return null;
	}

	/**
	 * Builds a thumbnail only for encrypted files and returns null when encryptionKey is null. The
	 * file is decrypted to a temporary copy, thumbnailed with mediafileId as cache key, and the
	 * copy deleted; errors are logged and the result so far is returned.
	 */
	public static Bitmap getThumbnail(Context context, MediaFile file){
		Bitmap result = null;
		try {
			if (file.encryptionKey != null) {
				File tmpFile = null;
				tmpFile = decryptFile(context, file.filePath, file.encryptionKey, new File(file.filePath).getName());
				result = MediaUtils.getThumbnail(context, tmpFile.getAbsolutePath(), "" + file.mediafileId, file.mimeType);
				tmpFile.delete();
				result = MediaUtils.getRoundedCornerBitmap(result);
			}
		}catch(Throwable throwable){
			Log.e(TAG, "getThumbnail error: " + throwable.toString());
		}
		return result;
	}

	/**
	 * Checks the extension after the last dot, ignoring case: "Photo.JPG" and "clip.mp4" give
	 * true, "doc.pdf" false. No dot or a dot at index 0, as in ".png", gives false, and null is
	 * logged and gives false.
	 */
	public static boolean shouldSendThumbnailForFileName(String fileName) {
		boolean result = false;

		if (fileName != null) {
			int dotIndex = fileName.lastIndexOf('.');

			if (dotIndex > 0) {
				String ext = fileName.substring(dotIndex + 1).toLowerCase();

				if (TextUtils.equals(ext, "jpg") || TextUtils.equals(ext, "jpeg") || TextUtils.equals(ext, "png") || TextUtils.equals(ext, "mp4")) {
					result = true;
				}
			}
		} else {
			Log.e(TAG, "fileName passed to shouldSendThumbnailForFileName() is null");
		}

		return result;
	}
	
	/**
	 * Passes use as true, so the absolute path is also the cache key.
	 */
	public static String getStringThumbnail(Context context, File file, String mimeType){
		return getStringThumbnail(context, file.getAbsolutePath(), mimeType, true);
	}

	/**
	 * When use is true the path doubles as cache key; when false the cache is neither read nor
	 * written.
	 */
	public static String getStringThumbnail(Context context, String filePath, String mimeType, boolean use) {
		Bitmap bitmap = getThumbnail(context, filePath, use ? filePath : null, mimeType);
		return getStringThumbnail(bitmap);
	}

	/**
	 * JPEG at quality 80, then Base64 with DEFAULT flags, which insert line breaks in the output;
	 * a null bitmap gives null.
	 */
	public static String getStringThumbnail(Bitmap bitmap) {
		String result = null;

		if (bitmap != null) {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			byte[] data = bos.toByteArray();
			result = Base64.encodeToString(data, Base64.DEFAULT);
			Log.d(TAG, "Thumbnail bytes: " + data.length + ", base64: " + result.length());
		}

		return result;

	}

	/**
	 * Copies the bitmap into a new ARGB_8888 bitmap of the same size with transparent corners of
	 * the given radius. If that allocation throws OutOfMemoryError the original is returned
	 * unchanged. The source is not recycled, so the caller keeps ownership of it.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPixelSize) {
		Bitmap output = null;
		try{
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}catch(OutOfMemoryError error){
			Log.e(TAG, "getRoundedCornerBitmap", error);
			System.gc();
		}
		if (output == null) {
			return bitmap;
		}

		Canvas canvas = new Canvas(output);

		int color = 0xFF424242;
		Paint paint = new Paint();

		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears to transparent, then draws an opaque rounded rectangle that serves as a mask;
		// only its alpha affects the result.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPixelSize, roundPixelSize, paint);

		// SRC_IN keeps source pixels only where the mask is opaque, so everything outside the
		// rounded rectangle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap, mRoundCornerPx12);
	}

	// get pre-defined thumbnail
	public static Bitmap getThumbnailFromResources(Context context, String mimeType, String filePath){
		
		// A MIME type derived from the file extension overrides the passed one, which is used only
		// when the extension is missing or unknown.
		String extension = getExtenstion(filePath);
		if(!TextUtils.isEmpty(extension)){
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			
			if(!TextUtils.isEmpty(mime)){
				mimeType = mime;
			}
			
		}

		Bitmap result = null;
		if(mimeType != null){
			for (String type : audioTypes) {
				if (mimeType.equals(type)) {
					result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_audio_file);
					break;
				}
			}
			// These substring tests run after the audio loop and replace its icon when one
			// matches. Their order matters: "text/rtf" gets the RTF icon because the rtf test
			// comes before the text test.
			if (mimeType.contains(PDF)) {
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_pdf_file);
			}else if(mimeType.contains(EXCEL) || mimeType.contains(SPREADSHEETML)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_xls_file);
			}else if(mimeType.contains(RTF)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_rtf_file);
			}else if(mimeType.contains(TXT) || mimeType.contains(TEXT)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_txt_file);
			}else if(mimeType.contains(WORD)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_doc_file);
			}
		}
		// Anything unmatched, including a null mimeType, falls back to the unsupported-file icon.
		if(result == null){
			result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_unsupported_file);
		}
		return result;
	}

	/**
	 * options must already hold decoded bounds. The divisor comes from the longer side, rounded to
	 * the nearest integer: bounds of 1000 by 600 with a 200 by 200 request give round(1000 / 200)
	 * = 5, and images within the request give 1. Unlike the thumbnail code, it is not rounded to a
	 * power of two.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        if (width > height) {
	        	inSampleSize = Math.round((float) width / (float) reqWidth);
	        } else {
	        	inSampleSize = Math.round((float) height / (float) reqHeight);
	        }

	    }
	    Log.v(TAG, "Required size: " + reqWidth + "x" + reqHeight + " bitmap size: " + width + "x" + height + " sampleSize: " + inSampleSize);
	    return inSampleSize;
	}

	/**
	 * An exact match in the audio or image list returns the part after the slash, or the whole
	 * entry when it has none: "audio/3gp" gives "3gp", "png" gives "png". A suffix of two
	 * characters or fewer becomes "", and "audio/mpeg" gives ".mp3", the only result with a
	 * leading dot. Other types go through substring tests in the order pdf, excel, rtf, txt, word;
	 * null or no match gives "".
	 */
	public static String getExtensionForMime(String mimeType){
		String result = "";
		if(mimeType != null){
			for (String type : audioTypes) {
				if (mimeType.equals(type)) {
					result = type;
					int ind = type.indexOf("/");
					if(ind > 0 && ind < type.length() - 1){
						result = type.substring(ind + 1);
						if(result.length() <= 2){
							result = "";
						}
					}
					if(result.equals("mpeg")){
						result = ".mp3";
					}
					return result;
				}
			}
			for (String type : imageTypes) {
				if (mimeType.equals(type)) {
					result = type;
					int ind = type.indexOf("/");
					if(ind > 0 && ind < type.length() - 1){
						result = type.substring(ind + 1);
						if(result.length() <= 2){
							result = "";
						}
					}
					return result;
				}
			}
			if(mimeType.contains(PDF)){
				result = PDF;
			}else if(mimeType.contains(EXCEL)){
				result = XLS;
			}else if(mimeType.contains(RTF)){
				result = RTF;
			}else if(mimeType.contains(TXT)){
				result = TXT;
			}else if(mimeType.contains(WORD)){
				result = DOC;
			}
		}
		return result;
	}

	/**
	 * Writes a plain copy of the file at path into the media cache folder and returns it;
	 * getThumbnail deletes it after use. "report.pdf" yields name "report" with extension "pdf",
	 * "archive." yields "archive", and an empty fileName uses the DECRYPTED prefix. A null or
	 * empty key copies the bytes unchanged; otherwise a null result from aesDecrypt raises
	 * IOException.
	 */
	public static File decryptFile(Context context, String path, String encryptionKey, String fileName) throws IOException{

		File dir = getExternalMediaCacheDir(context);
		File tmpFile = null;
		String name = fileName, ext = null;
		if(!TextUtils.isEmpty(fileName)){
			int lastDot = fileName.lastIndexOf('.');
			if(lastDot != -1){
				if(lastDot < fileName.length() - 1){
					ext = fileName.substring(lastDot + 1);
				}
				name = fileName.substring(0, lastDot);
			}
		}else{
			name = DECRYPTED + UriPathUtils.getExtension(path);
		}
		
		tmpFile = new File(dir, name + 
				(ext == null? "" : ("." + ext)));

		if(encryptionKey == null || encryptionKey.length() <= 0){

			FileProvider.copyFile(new File(path), tmpFile);

		} else {
			InputStream in = new FileInputStream(path);

			OutputStream output = new FileOutputStream(tmpFile);
			Crypto.getInstance();
			if(Crypto.aesDecrypt(in, output, encryptionKey) == null){
				throw new IOException("Invalid checksum");
			}

		}
		return tmpFile;
	}

	/**
	 * Plays an asset through a new MediaPlayer on the notification stream, stopping any earlier
	 * sound first. prepare() blocks until the asset is ready, and start() returns while playback
	 * continues; a null path is rejected with IllegalArgumentException.
	 */
	public static synchronized void playSound(Context context, String soundFile) throws IOException {
		if (soundFile == null) {
			throw new IllegalArgumentException("Sound file path cann't be null!");
		}
		stopPlayback();
		mp = new MediaPlayer();
		mp.setVolume(1f, 1f);
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(soundFile);
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The completion listener releases the player itself and clears the static
					// field. The asset descriptor was already closed after setDataSource.
					if (mp != null) {
		                try{
		                    mp.reset();
		                    mp.release();
		                    MediaUtils.mp = null;
		                    isPlaybackCompleted = true;
		                }catch(Throwable th){
		                    th.printStackTrace();
		                }
	                }
					try {
						afd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				isPlaybackCompleted = false;
			}
		});
		
		// The stream type has to be set before prepare() to take effect.
		mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

		mp.prepare();
		mp.start();		
	}

	/**
	 * Resets and releases the current player, if any, so a new sound can start; does nothing when
	 * the field is null.
	 */
	public static synchronized void stopPlayback() {
		if (mp != null) {
			// A completed player was already released by its listener, which cleared the field.
			{
				mp.reset();
				mp.release();
				mp = null;
			}
		}
	}

	/**
	 * Returns a new bitmap with a white blurred glow behind src, leaving src untouched.
	 * extractAlpha with the 15-pixel blur returns the alpha mask grown by the blur and, in offset,
	 * where to draw it toward the top-left; the output has src's size, so glow past its edges is
	 * clipped.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public static Bitmap doHighlightImage(Bitmap src) {
		// create new bitmap, which will be painted and becomes result image
		Bitmap aBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(aBitmap);

		// Starts from fully transparent pixels so only the glow and the source show.
		canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);

		// blurred paint used to extract the glow around the source
		Paint paint = new Paint();
		paint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		int offset[] = new int[2];
		Bitmap ralpha = src.extractAlpha(paint, offset);

		Paint glowPaint = new Paint();
		glowPaint.setColor(Color.WHITE);
		canvas.drawBitmap(ralpha, offset[0], offset[1], glowPaint);
		ralpha.recycle();

		// draw the source on top of the glow
		canvas.drawBitmap(src, 0, 0, null);
		return aBitmap;
	}

	/**
	 * Appends the id to the Contacts URI and opens that contact's photo; no photo gives null, and
	 * the stream is closed after decoding whether or not decoding succeeds.
	 */
	public static Bitmap loadContactPhoto(Context context, long photoDataId) {
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoDataId);
		final InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
		if (photoDataStream == null) return null;
		try {
			return BitmapFactory.decodeStream(photoDataStream);
		} finally {
			try {
				photoDataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes at full size; an empty path or any Throwable, such as OutOfMemoryError, gives null.
	 */
	public static Bitmap loadAvatar(String filePath) {
		Bitmap bitmap = null;
		try {
			if (!TextUtils.isEmpty(filePath)) {
				bitmap = BitmapFactory.decodeFile(filePath);
			} 
		} catch (Throwable e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Audio recordings go in the QLIQ_AUDIO folder under the public DCIM directory.
	 */
	public static File getNewAudioFile() {
		return getNewMediaFile(Environment.DIRECTORY_DCIM, QLIQ_AUDIO);
	}

	/**
	 * Photos go in the QLIQ_PHOTO folder under the public Pictures directory.
	 */
	public static File getNewPhotoFile() {
		return getNewMediaFile(Environment.DIRECTORY_PICTURES, QLIQ_PHOTO);
	}	

	/**
	 * Builds "document_" plus a local timestamp with dashes, an underscore and colons; no file is
	 * created.
	 */
	public static String getNewMediaFileName()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		return "document_" + currentDateandTime;
	}
	
	/**
	 * Uses the external cache when external storage is mounted, otherwise the internal cache, and
	 * the files directory when either returns null; the result is the "media" folder DCIMHelper
	 * gives inside it.
	 */
	public static File getExternalMediaCacheDir(Context context) {
		File externalDir;
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = context.getExternalCacheDir();
		} else {
			cacheDir = context.getCacheDir();
		}

		if (cacheDir == null) {
			cacheDir = context.getFilesDir();
		}

		externalDir = DCIMHelper.getNonIndexedFolder(cacheDir, "media");

		return externalDir;
	}

	/**
	 * The context is not used; the path is a fixed folder under the public DCIM directory.
	 */
	public static String getExternalMediaFilesDir(Context context) {
		return getMediaDir(Environment.DIRECTORY_DCIM, "qliq_media_files");
	}

	public static String getMediaDir(String type, String folderName) {
			final String dirPath = DCIMHelper.getNonIndexedFolder(Environment.getExternalStoragePublicDirectory(type), folderName).
								getAbsolutePath();
			return dirPath;
	}

	public static String getDocumentsDir(){
		return getMediaDir(Environment.DIRECTORY_DCIM, QLIQ_DOCS);
	}

    public static String getAudioMediaDir() {
        return getMediaDir(Environment.DIRECTORY_DCIM, QLIQ_AUDIO);
    }

	/**
	 * Returns the app's internal files directory itself, with no subfolder.
	 */
	public static String getImageMediaDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Creates an empty file named from the current time and returns it, or null for a mediaName
	 * other than QLIQ_PHOTO or QLIQ_AUDIO. Names resolve to the second, so two calls within the
	 * same second get the same existing file back. If createNewFile fails the error is logged and
	 * the File is still returned.
	 */
	private static File getNewMediaFile(String type, String mediaName) {
		String path = null;

		final File mediaStorageDir = DCIMHelper.getNonIndexedFolder(Environment.getExternalStoragePublicDirectory(type), mediaName);

		// Create a media file name
		String timeStamp = new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(new Date());

		if (mediaName.equals(QLIQ_PHOTO)) {
			path = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
		} else if(mediaName.equals(QLIQ_AUDIO)){
			path = mediaStorageDir.getPath() + File.separator
					+ "qliq_" + timeStamp + (AAC_SUPPORTED? ".mp4" : ".3gp");
		} else {
			Log.d(TAG, "unknown name: ", mediaName);
			return null;
		}

		File mediaFile;
		mediaFile = new File(path);
		if (!mediaFile.exists()) {
			try {
				mediaFile.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "failed to create file", e);
			}
		}

		return mediaFile;
	}
    
    /**
     * Tries the attachment's own bitmap first, then the stored thumbnail string, and only then
     * builds one from the file, where a MIME type from the extension overrides file.mimeType.
     */
    public static Bitmap getThumbnail(MediaFile file, ChatMessageAttachment attachment, Context context) {
    	if(attachment != null){
    		return attachment.getThumbnailBitmap();
    	}else if(!TextUtils.isEmpty(file.thumbnail)){
    		return ChatMessageAttachment.getThumbnailBitmap(file.thumbnail);
    	}
    	
    	Bitmap result = null;
    	String mimeType = file.mimeType, extension = getExtenstion(file.filePath);

		if(!TextUtils.isEmpty(extension)){
			String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if(!TextUtils.isEmpty(ext)){
				mimeType = ext;
			}
		}
		
        if (isImage(mimeType)) {
            // Images go through the encrypted-file overload, which gives null when the file has no
            // encryption key.
            result = MediaUtils.getThumbnail(context, file);

        } else if (isAudio(mimeType)) {
            result = MediaUtils.getThumbnail(context, file.filePath, file.filePath, mimeType);

        } else if (isVideo(mimeType)) {
            String path = file.filePath;
            Bitmap video = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            // The result is cached under the file path, and only the overlay icon is returned when
            // no frame can be extracted.
            result = MediaUtils.getVideoThumbnail(context, file.filePath, video);

        } else if (isDocumentFile(mimeType)) {
            if (mimeType.contains(MediaUtils.PDF)) {
                result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_pdf_file);
            }else if(mimeType.contains(MediaUtils.EXCEL) || mimeType.contains(MediaUtils.SPREADSHEETML)){
                result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_xls_file);
            } else if(mimeType.contains(MediaUtils.RTF)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_rtf_file);
			}else if(mimeType.contains(MediaUtils.TXT)||mimeType.contains(MediaUtils.TEXT)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_txt_file);
			}else if(mimeType.contains(MediaUtils.WORD)){
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_doc_file);
			} else if (mimeType.contains(MediaUtils.VIDEO) || mimeType.contains(MediaUtils.MP4)) {
				result = ThumbnailUtils.createVideoThumbnail(file.filePath, MediaStore.Images.Thumbnails.MINI_KIND);
			} else {
				result = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_received_unsupported_file);
			}
		} else {
			// Every other type also goes through the encrypted-file overload.
			result = MediaUtils.getThumbnail(context, file);
        }
        return result;
    }
    
    public static String getFileName(MediaFile file){
    	// A null path gives null, and unencrypted files return the plain last path segment.
    	if(file.filePath != null){
    		File tmpFile = new File(file.filePath);
    		String name = tmpFile.getName(), result = name;
    		
    		if(TextUtils.isEmpty(file.encryptionKey)){
    			return name;
    		}
    		
    		// For encrypted files, everything after the first '_' in the file name is returned.
    		// Without one, the leading hex digits of the name are stripped: "3fa9report.pdf" gives
    		// "report.pdf", and a name made only of hex digits is returned whole.
    		int index = name.indexOf('_');
    		if(index >= 0){
    			result = name.substring(index + 1);
    		}else{
    			for(int i = 0; i < name.length(); i++){
    				if(Character.digit(name.charAt(i), 16) == -1){
    					result = name.substring(i);
    					break;
    				}
    			}
    		}
    		return result;
    		
    	}else{
    		return null;
    	}
    }

    /**
     * @param dataDirectory subfolder that groups this type of media file
     * @param context
     * @return path of the non-indexed "media" folder inside it, or null
     */
    public static String getDataDirectory(String dataDirectory, Context context) {
        // Uses the app's external files directory, or the public DCIM directory when that returns
        // null; mkdir creates only the last folder level, so the parent has to exist already.
        File pictures = context.getExternalFilesDir(null);
        if(pictures == null){
            Log.e(TAG, "getDataDirectory returned null");
            pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        if (pictures != null) {
            File picturesDir = new File(pictures.getAbsolutePath() + "/" + dataDirectory);
            if (!picturesDir.exists()) {
                picturesDir.mkdir();
            }
            File gallery = DCIMHelper.getNonIndexedFolder(picturesDir, "media");
            if (!gallery.exists()) {
                gallery.mkdir();
            }
            return gallery.getAbsolutePath();
        }else{
            Log.e(TAG, "getDataDirectory2 returned null");
            return null;
        }
    }
    
}
