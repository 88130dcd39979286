/*
 * Shows images in IMG_Base controls from three sources tried in order: a soft-referenced Drawable
 * in memory, a file in the local cache folder, and a network download run by AsyncImageLoader.
 * IMAGE_CACHE maps each url to a LoaderMemory holding the soft reference, the local file name and
 * the controls waiting on a download. Each control's NowDownloading names the url it still wants,
 * so results for a url it has left are skipped. Static helpers turn camera or gallery picks into
 * saved files, either by decoding with sampling, fixing EXIF rotation, optionally cropping and
 * writing JPEG, or by sending portraits through the system crop activity and masking them into a
 * square PNG.
 */
package com.norroro.kxg.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norroro.kxg.ctrl.IMG_Base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ImageHelper {

	public static final String TempPhoto = "tmp.jpg";
	/**
	 * Request codes that route activity results to the matching handler. IMAGE_AFTER_CROP is the
	 * code the crop activity is started with.
	 */
	public static final int IMAGE_FROM_CAMERA = 111;
	public static final int IMAGE_FROM_GALLARY = 222;
	public static final int IMAGE_AFTER_CROP = 333;
	
	private static final int RoundRadius = 20;
	private static final int BackgroundImageWidth = 640;
	private static final int BackgroundImageHeight = 420;
	/**
	 * The value -1 serves as the no-limit marker in computeInitialSampleSize for both the side
	 * length and pixel count arguments.
	 */
	private static final int MinSideLength = -1;
	private static final int MaxNumOfPixels = 1024000;
	private static final int HeadPicDimen = 160;
	private static final int JPEG_Quality = 85;
	
	private ConcurrentHashMap<String, LoaderMemory> IMAGE_CACHE = new ConcurrentHashMap<String, LoaderMemory>();
	public ImageHelper()
	{
	}
	
	/**
	 * Detaches every waiting control so that downloads still running set no picture. Entries, soft
	 * references and cache files stay.
	 */
	public void clean()
	{
		try
		{
			Iterator<String> iter = IMAGE_CACHE.keySet().iterator();
			while (iter.hasNext())
			{
				ArrayList<IMG_Base> list = IMAGE_CACHE.get(iter.next()).DownloadList;
				for (IMG_Base img : list)
				{
					img.NowDownloading = null;
				}
				list.clear();
			}
		}
		catch (Exception e)
		{
			MiscHelper.printError("clean image", e);
		}
	}
	
	public void clearImageCache(String url)
	{
		// Drops the entry and deletes its local file. A url with no entry leaves files untouched.
		LoaderMemory loader = IMAGE_CACHE.remove(url);
		if (loader != null)
		{
			FileHelper.deleteFile(loader.LocalFileName, "clear cache");
		}
	}
	
	public void setImage(IMG_Base control, String url)
	{
		// The url doubles as the local name, and getLocalPath keeps only its last segment as the
		// file name.
		setImage(control, url, url);
	}
	
	public void setImage(IMG_Base control, String url, String localname)
	{
		// An empty url, the literal "null" or an empty local name shows the default image and
		// clears the pending url.
		if (url == null || url.length() == 0 || url.equals("null") || localname == null || localname.length() == 0)
		{
			control.NowDownloading = null;
			control.setDefaultImage();
		}
		else
		{
			LoaderMemory loader = IMAGE_CACHE.get(url);
			
			if (loader != null && loader.MEM != null)
			{
				Drawable img = loader.MEM.get();
				if (img != null)
				{
					control.setPicture(img, true);
					return;
				}
			}
			
			Bitmap bitmap = null;
			// An existing entry's stored file name wins over the localname argument. An unreadable
			// file is deleted so that it is fetched again.
			if (loader != null)
			{
				if (loader.LocalFileName != null && loader.LocalFileName.length() > 0)
				{
					if (FileHelper.existFile(loader.LocalFileName))
					{
						bitmap = BitmapFactory.decodeFile(FileHelper.getLocalPath(loader.LocalFileName));
						if (bitmap == null)
						{
							FileHelper.deleteFile(loader.LocalFileName, "cannot read when set");
						}
					}
				}
			}
			
			if (loader == null)
			{
				if (FileHelper.existFile(localname))
				{
					bitmap = BitmapFactory.decodeFile(FileHelper.getLocalPath(localname));
					if (bitmap == null)
					{
						FileHelper.deleteFile(localname, "cannot read when set");
					}
				}
			}
			
			if (bitmap == null)
			{
				// An entry with nobody waiting has no download running because its last one
				// finished or failed, so it is dropped and a new download starts below. With
				// waiters present, the control joins the running download instead.
				if (loader != null)
				{
					if (loader.DownloadList == null || loader.DownloadList.size() == 0)
					{
						IMAGE_CACHE.remove(url);
						loader = null;
					}
				}
				
				// Removes the control from the list of the url it waited on before, so an older
				// download cannot overwrite this request. If that is the same url, the control is
				// added back below without a duplicate.
				if (control.NowDownloading != null && control.NowDownloading.length() > 0)
				{
					LoaderMemory past = IMAGE_CACHE.get(control.NowDownloading);
					if (past != null)
					{
						past.DownloadList.remove(control);
						control.NowDownloading = null;
					}
				}
				
				control.setDefaultImage();
				control.NowDownloading = url;
				
				if (loader != null)
				{
					loader.DownloadList.add(control);
				}
				else
				{
					// The entry is stored before the task starts because doInBackground looks it
					// up by url.
					LoaderMemory newLoader = new LoaderMemory();
					newLoader.LocalFileName = localname;
					newLoader.DownloadList.add(control);
					IMAGE_CACHE.put(url, newLoader);
					
					_Runtime.addTask(new AsyncImageLoader().execute(url));
				}
			}
			else
			{
				// The image was decoded from the local file, so it is shown at once and kept as a
				// soft reference so that the next call for this url skips decoding.
				Drawable img = new BitmapDrawable(_Runtime.getAppContext().getResources(), bitmap);
				control.setPicture(img);
				
				if (loader != null)
				{
					loader.MEM = new SoftReference<Drawable>(img);
				}
				else
				{
					LoaderMemory newLoader = new LoaderMemory();
					newLoader.LocalFileName = localname;
					newLoader.MEM = new SoftReference<Drawable>(img);
					IMAGE_CACHE.put(url, newLoader);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private static String getImagePathFromContentProviderUri(ContentResolver c, Uri uri)
	{
		// Reads the file path from the DATA column of the first row. Any failure, including a null
		// cursor, is logged and returns an empty string, which later decodes to null.
		String retval = "";
		
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try
		{
			cursor = c.query(uri, proj, null, null, null);
			cursor.moveToFirst();
			retval = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		}
		catch (Exception e)
		{
			MiscHelper.printError("get image from content provider", e);
			retval = "";
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		return (retval);
	}
	
	/**
	 * Reads the picked image from the camera temp file or the gallery uri, rotates it upright,
	 * optionally crops it to background size, and writes it as JPEG under filename in the cache
	 * folder. An unknown request code leaves the path empty, which decodes to null and returns
	 * false.
	 */
	public static boolean processPictureSelectResult(ContentResolver c, int requestCode, Intent data, String filename, boolean isForBackground)
	{
		boolean result = false;
		Bitmap bitmap;
		String filepath = "";
		switch (requestCode)
		{
			case IMAGE_FROM_CAMERA:
				filepath = FileHelper.getLocalPath(ImageHelper.TempPhoto);
				break;
			case IMAGE_FROM_GALLARY:
				filepath = getImagePathFromContentProviderUri(c, data.getData());
				break;
			default:
				break;
		}
		bitmap = getBitmapFromFile(filepath);
		if (bitmap == null)
		{
			result = false;
		}
		else
		{
			// check the actually right orientation
			int degree = 0;
			try 
			{
				ExifInterface exif = new ExifInterface(filepath);
				// Only the three plain rotations are applied. Other orientation values, including
				// -1 when the tag is missing, leave the bitmap as is.
				int oid = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (oid == ExifInterface.ORIENTATION_ROTATE_90)
				{
					degree = 90;
				}
				else if (oid == ExifInterface.ORIENTATION_ROTATE_180)
				{
					degree = 180;
				}
				else if (oid == ExifInterface.ORIENTATION_ROTATE_270)
				{
					degree = 270;
				}
				
				if (degree != 0)
				{
					MiscHelper.printLog("rotate picture " + String.valueOf(degree));
					Matrix matrix = new Matrix();
					matrix.setRotate(degree, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}
			catch (IOException e) 
			{
				MiscHelper.printError("get exif from photo", e);
			}
			
			if (isForBackground)
			{
				bitmap = cropPictureForBackground(bitmap);
				if (bitmap == null)
				{
					return (false);
				}
			}
			FileOutputStream fout = null;
			try
			{
				result = true;
				fout = new FileOutputStream(FileHelper.getLocalPath(filename));
				bitmap.compress(CompressFormat.JPEG, JPEG_Quality, fout);
				fout.flush();
				fout.close();
			}
			catch (Exception e) 
			{
				MiscHelper.printError("process picture", e);
				result = false;
			}
			finally 
			{
				// Recycled on both outcomes, so nothing may use the bitmap afterwards. The camera
				// temp file is removed below even when the write failed.
				bitmap.recycle();
				// Closes the file that a failed write left open.
				if (fout != null)
					try { fout.close(); } catch (IOException e) { MiscHelper.printError("process picture", e); }
			}
			
			if (requestCode == IMAGE_FROM_CAMERA)
			{
				FileHelper.deleteFile(ImageHelper.TempPhoto, "from camera");
			}
		}
		return (result);
	}
	
	/**
	 * Center-crops the source to the 640:420 ratio and scales it onto a new 640x420 bitmap. For
	 * example, 1000x1000 is too tall, so hdif is (1000 - 656) / 2 = 172 and rows 172 to 828 are
	 * used. Mode.SRC copies pixels without blending, and any failure returns null.
	 */
	private static Bitmap cropPictureForBackground(Bitmap bitmap)
	{
		Bitmap retval = null;
		if (bitmap == null)
		{
			return (null);
		}
		
		retval = Bitmap.createBitmap(BackgroundImageWidth, BackgroundImageHeight, Config.ARGB_8888);
		try
		{
				
			Canvas canvas = new Canvas(retval);
			canvas.drawARGB(0, 0, 0, 0);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
					
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Rect src = new Rect(0, 0, width, height);
			if ((height * BackgroundImageWidth / width) > BackgroundImageHeight)
			{
				// too tall
				int hdif = (height - width * BackgroundImageHeight / BackgroundImageWidth) / 2;
				src = new Rect(0, hdif, width, height - hdif);
			}
			else if ((width * BackgroundImageHeight / height) > BackgroundImageWidth)
			{
				// too wide
				int wdif = (width - height * BackgroundImageWidth / BackgroundImageHeight) / 2;
				src = new Rect(wdif, 0, width - wdif, height);
			}
					
			Rect dst = new Rect(0, 0, BackgroundImageWidth, BackgroundImageHeight);
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC));
			canvas.drawBitmap(bitmap, src, dst, paint);
		}
		catch (Exception e)
		{
			MiscHelper.printError("crop background", e);
			retval = null;
		}
		
		return (retval);
	}
	
	/**
	 * Starts the system crop activity on the camera temp file or the gallery uri, asking for a 1:1
	 * crop scaled to 160x160 and returned as a bitmap in the result extras. The result comes back
	 * under IMAGE_AFTER_CROP for processPortraitSelectResult. Returns false when no uri is found.
	 */
	public static boolean StartPortraitCropActivity(Activity act, int requestCode, Intent data)
	{
		boolean result = true;
		Uri uri = null;
		switch (requestCode)
		{
			case IMAGE_FROM_CAMERA:
				uri = Uri.fromFile(new File(FileHelper.getLocalPath(ImageHelper.TempPhoto)));
				break;
			case IMAGE_FROM_GALLARY:
				uri = data.getData();
				break;
			default:
				break;
		}
		
		if (uri == null)
		{
			result = false;
		}
		else
		{
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", HeadPicDimen);
			intent.putExtra("outputY", HeadPicDimen);
			intent.putExtra("return-data", true);
			act.startActivityForResult(intent, IMAGE_AFTER_CROP);
		}
		
		return (result);
	}
	
	public static boolean processPortraitSelectResult(Intent data, String filename, boolean isCircle)
	{
		boolean result = false;
		// The cropped bitmap arrives in the "data" extra because the crop request set return-data.
		// Without it nothing is saved and the method returns false.
		Bundle extras = data.getExtras();
	    if (extras != null) 
	    {
	    	Bitmap bitmap = (Bitmap) extras.getParcelable("data");
	    	if (bitmap != null)
	    	{
	    		FileHelper.deleteFile(ImageHelper.TempPhoto, "from camera");
	    		result = modifyPortrait(bitmap, filename, isCircle);
	    	}
	    }
		
		return (result);
	}
	
	/**
	 * Center-crops srcImg to a square and draws it into a 160x160 bitmap through a mask. The
	 * circle or rounded rectangle is drawn first, then SRC_IN keeps image pixels only where the
	 * mask is opaque, leaving transparent corners that PNG keeps. For example, 300x200 gives wdif
	 * 50 and source columns 50 to 250. srcImg is recycled here.
	 */
	public static boolean modifyPortrait(Bitmap srcImg, String destFile, boolean isCircle)
	{
		Bitmap destImg = Bitmap.createBitmap(HeadPicDimen, HeadPicDimen, Config.ARGB_8888);
		FileOutputStream fout = null;
		try
		{
			Canvas canvas = new Canvas(destImg);
			canvas.drawARGB(0, 0, 0, 0);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			int width = srcImg.getWidth();
			int height = srcImg.getHeight();
			Rect src = null;
			if (width > height)
			{
				// wide
				int wdif = (width - height) / 2;
				src = new Rect(wdif, 0, width - wdif, height);
			}
			else
			{
				// too tall
				int hdif = (height - width) / 2;
				src = new Rect(0, hdif, width, height - hdif);
			}
					
			Rect dst = new Rect(0, 0, HeadPicDimen, HeadPicDimen);
			RectF dstF = new RectF(dst);
			if (isCircle)
			{
				canvas.drawCircle(HeadPicDimen / 2, HeadPicDimen / 2, HeadPicDimen / 2, paint);
			}
			else
			{
				canvas.drawRoundRect(dstF, RoundRadius, RoundRadius, paint);
			}
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			canvas.drawBitmap(srcImg, src, dst, paint);
					
			fout = new FileOutputStream(FileHelper.getLocalPath(destFile));
			destImg.compress(CompressFormat.PNG, 100, fout);
			fout.flush();
			fout.close();
		}
		catch (Exception e)
		{
			MiscHelper.printError("modify portrait", e);
			return (false);
		}
		finally 
		{
			srcImg.recycle();
			destImg.recycle();
			if (fout != null)
				try { fout.close(); } catch (IOException e) { MiscHelper.printError("modify portrait", e); }
		}
		
		return (true);
	}
	
	private static Bitmap getBitmapFromFile(String filepath)
	{
		Bitmap bitmap = null;
		
		try 
		{
			// Decodes in two passes: first only the bounds, to choose a sample size that keeps the
			// image near MaxNumOfPixels, then the pixels at that scale.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options);
			
			options.inSampleSize = computeSampleSize(options, MinSideLength, MaxNumOfPixels);
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(filepath, options);
		}
		catch (Exception e) 
		{
			MiscHelper.printError("get bitmap", e);
			bitmap = null;
		}
		
		return (bitmap);
	}
	
	/**
	 * Rounds the initial factor up to a power of two when it is at most 8, and otherwise up to a
	 * multiple of 8. For example, 3 becomes 4 and 10 becomes 16.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
	{
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) 
		{
			roundedSize = 1;
			while (roundedSize < initialSize) 
			{
				roundedSize <<= 1;
			}
		}
		else 
		{
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return (roundedSize);
	}
	
	/**
	 * With no side limit the result is the pixel-bound factor ceil(sqrt(w*h/max)). For example,
	 * 4000x3000 against 1024000 gives sqrt(11.72) = 3.42, rounded up to 4, which decodes at
	 * 1000x750.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) 
	{
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == MinSideLength) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == MinSideLength) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) 
		{
			return (lowerBound);
		}

		if ((maxNumOfPixels == MinSideLength) && (minSideLength == MinSideLength)) 
		{
			return 1;
		} 
		else if (minSideLength == MinSideLength) 
		{
			return lowerBound;
		} 
		else 
		{
			return upperBound;
		}
	}
	
	/**
	 * Per-url state. MEM holds the decoded Drawable softly so that memory pressure can drop it,
	 * LocalFileName names the cache file, and DownloadList holds the controls waiting for the
	 * running download.
	 */
	class LoaderMemory
	{
		public SoftReference<Drawable> MEM = null;
		public String LocalFileName = null;
		public ArrayList<IMG_Base> DownloadList = new ArrayList<IMG_Base>();
	}
	
	/**
	 * Downloads one url on a worker thread and delivers the result to the controls still waiting
	 * for it.
	 */
	public class AsyncImageLoader extends  AsyncTask<String, Integer, Drawable>
	{
		String url = "";
		LoaderMemory loader = null;
		
		@Override
		protected Drawable doInBackground(String... params)
		{
			BitmapDrawable retval = null;
			
			url = params[0];
			// The entry may be gone if it was removed before the task ran, in which case nothing
			// is downloaded and the task returns null.
			loader = IMAGE_CACHE.get(url);
			if (loader != null)
			{
				boolean downloaded = _Runtime.NET.downloadFile(url, loader.LocalFileName);
				if (downloaded)
				{
					// The decoded Drawable is also kept in the entry so that later setImage calls
					// hit memory. A file that will not decode is deleted.
					Bitmap bitmap = BitmapFactory.decodeFile(FileHelper.getLocalPath(loader.LocalFileName));
					if (bitmap == null)
					{
						FileHelper.deleteFile(loader.LocalFileName, "cannot read after download");
					}
					else
					{
						retval = new BitmapDrawable(_Runtime.getAppContext().getResources(), bitmap);
						loader.MEM = new SoftReference<Drawable>(retval);
					}
				}
			}
			
			return (retval);
		}
		
		@Override
		protected void onCancelled()
		{
			// On cancel, waiters are released so that a later setImage starts a fresh download.
			if (loader != null)
			{
				for (IMG_Base img : loader.DownloadList)
				{
					img.NowDownloading = null;
				}
				loader.DownloadList.clear();
			}
		}
		
		@Override
		protected void onPostExecute(Drawable d)
		{
			// An entry cleared before the download began leaves no loader and nobody waiting.
			if (loader == null)
				return;
			// Only controls whose NowDownloading still equals this url get the picture. The list
			// is cleared even on failure, so the next setImage sees no waiters and retries.
			for (IMG_Base img : loader.DownloadList)
			{
				if (d != null && img.NowDownloading != null && img.NowDownloading.equals(url))
				{
					img.setPicture(d);
				}
			}
			loader.DownloadList.clear();
		}
	}
}
