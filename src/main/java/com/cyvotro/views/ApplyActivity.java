/*
 * Lets the user take or pick one photo, shows it watermarked with its metadata, collects hashtags
 * and uploads it with a price as a multipart POST. onCreate wires the buttons. The camera and
 * album buttons start pickers with request codes 0 and 1. onActivityResult then fills pic0,
 * ImageFile, thumb and ImageBitmap, and shows the apply button only when both sides are at least
 * 1000 pixels. Apply needs at least one tag and opens ApplyActivity2 with request code 300. Its
 * result supplies price and starts a worker thread that calls ApplyPic, so ApplyPic relies on a
 * photo result having come first.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.SegmentedRadioGroup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Screen state lives in instance fields that the result handler writes and the upload thread
 * reads.
 */
public class ApplyActivity extends FragmentActivity  {

	static final String KEY_CATEGORY = "apply_joule";
	static final String KEY_RESULT = "result";
	/**
	 * Endpoint that ApplyPic opens as an HttpsURLConnection and posts the multipart form to.
	 */
	static final String URL = "https://market.example/mobile/xml/apply_market_new.php";

	/**
	 * A pixel-count target (width times height), not a byte count. GetScaledImage shrinks decoded
	 * photos to about this many pixels.
	 */
	final int IMAGE_MAX_SIZE = 500000;
	/**
	 * Despite the name, this holds the full path of the camera's output file. launchCamera sets
	 * it, the request-code-0 branch reads it, and ApplyPic compares it with pic0.path to tell a
	 * camera photo from an album photo. It stays empty until the camera is launched.
	 */
	private String SD_CARD_TEMP_DIR = "";
	int nWithinTime = 1;
	
    private int g_is_applied   = 0;
    private int g_is_assigned  = 0;
    private int g_is_nothing   = 0; 
    private int g_is_withdrawed = 0; 
    private int g_is_already_worked = 0; 
    
    /**
     * Taken from the launching intent. It is sent as the pic_no form field and also passed on to
     * ApplyActivity2.
     */
    String pic_no;
    String category;
    String item_desc;
    
    byte[] g_bytes;
    long   g_length;

	/**
	 * The full-size file that is streamed as img_0. Its length also sets the progress maximum.
	 */
	File   ImageFile    = null;
	/**
	 * The scaled, rotated and watermarked bitmap. It is shown on screen and uploaded as img_mini.
	 */
	Bitmap ImageBitmap  = null;
	/**
	 * A 300x300 centre crop of the rotated bitmap, uploaded as img_thumb.
	 */
	Bitmap thumb = null;
	/**
	 * When is_album equals "1", onCreate hides the album button so only the camera can supply a
	 * photo.
	 */
	String user_id, is_album;
	private TextView editText;
	private SmartImageView mImgView0;
	String mLocationId;
	private Account account;
	int g_index = 0;
	/**
	 * Metadata for the chosen photo. width and height hold the original pixel size, swapped for
	 * 90/270 orientations in onActivityResult. length holds the formatted size text from
	 * getFileSize. lat and lng stay 0 unless GPS data was read.
	 */
	public class Picture {
		public String path;
		Bitmap  bitmap;
		double  lat,lng;
		String  date;
		String  time;
		int     width;
		int     height;
		int     rotation;
		String  length;
		String  address;
		
		
		public void setRotation(int r) {
			rotation = r;
		}
		public void setAddress(String addr) {
			address = addr;
		}
		public void setDate(String d) {
			date = d;
		}
		Picture() {}
		/**
		 * Only getpicturdata uses this constructor. The onActivityResult paths use the empty one
		 * and fill fields directly.
		 */
		Picture(String path, Bitmap b, double lat, double lng, String date, String time) {
			this.path = path;
			this.bitmap = b;
			this.lat  = lat;
			this.lng  = lng;
			this.date = date;
			this.time = time;
		}
	}
	
	/**
	 * Replaced on each photo result. It is null until then, but the apply button that reads it
	 * stays hidden until a photo has been processed.
	 */
	Picture pic0;
	ActionBar mActionBar;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cyvotro_apply); 
        
        // Created before the extras check so the tag and upload code always find a list.
        tagVector = new Vector<String>();
        
        Bundle b                = getIntent().getExtras();
		if(b != null) {
			pic_no = (String) b.get("pic_no");
			user_id = (String) b.get("user_id");
			is_album = (String) b.get("is_album");

			mActionBar = getActionBar();
			getActionBar().setDisplayShowTitleEnabled(true);
			
			
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			
			mActionBar.setDisplayShowHomeEnabled(true);

		    // Hides the container that holds the home view, so only the custom action bar view
		    // remains visible.
		    View home = findViewById(android.R.id.home);
		    ((View) home.getParent()).setVisibility(View.GONE);
		    
		    Button albumButton = (Button) findViewById(R.id.action_album);
			if ( "1".equals(is_album) ) {
				albumButton.setVisibility(View.GONE);
			}
			else {
				Button album = (Button) findViewById(R.id.action_album);
				album.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RunAlbum();
					}  
				});
			}
			
			Button cameraButton = (Button) findViewById(R.id.action_camera);
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RunCamera();
				}  
			});
			
		    // The close button is looked up after this call, once the custom layout is in place.
		    mActionBar.setCustomView(R.layout.cyvotro_actionbar4);

		    Button xButton = (Button) findViewById(R.id.close_action);
		    xButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("cyvotro", "cancel!!!!!!!!! ");
					finish();
					overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
				}  
			});
			
		    final EditText tagET = (EditText) findViewById(R.id.edit_text);
		    final Button AddButton = (Button) findViewById(R.id.action_add);	   
		    getLayoutInflater().inflate(R.layout.add_layout, null);
		    

		    // Each non-empty trimmed entry becomes a chip view in the PredicateLayout and is
		    // appended to tagVector. Blank input is ignored, and duplicate tags are kept.
		    AddButton.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					
					String tag = tagET.getText().toString().trim();	
					if(!tag.equals("")){
						Log.d("cyvotro","tag " + tag);
						
												
						tagET.setText("");
				        final TextView teg_text_view=new TextView(ApplyActivity.this);
			            teg_text_view.setText(tag);
			            teg_text_view.setPadding(10, 10, 10, 10);
			            teg_text_view.setBackgroundResource(R.drawable.tag_text);
			            PredicateLayout rlayout=(PredicateLayout)findViewById(R.id.Llayout);
					    rlayout.bringToFront(); 
					    rlayout.addView(teg_text_view, new ViewGroup.LayoutParams(2, 2));  
	
						tagVector.add(tag);
						}
		
				}
			});
		    
	
		    // Tag entry stays hidden until onActivityResult has processed a photo, then both views
		    // are made visible.
		    tagET.setVisibility(View.GONE);
		    AddButton.setVisibility(View.GONE);

			mImgView0 = (SmartImageView) findViewById(R.id.apply_pic);
			textView1 = (TextView) findViewById(R.id.textView1);
			textView2 = (TextView) findViewById(R.id.textView2);
			textView3 = (TextView) findViewById(R.id.textView3);
			textView4 = (TextView) findViewById(R.id.textView4);
			
			// The shared database helper is created lazily, once for the whole app, on first use.
			if ( JouleeatGlobal.jDB == null ) JouleeatGlobal.jDB = new  JouleeatDB(this);
			
			account = JouleeatGlobal.jDB.getActiveAccount();
			Log.d("jouleeat", "ID : " + account.UserID);
			apply_button = (Button) findViewById(R.id.button1);
			// Shown again only after a photo passes the 1000-pixel size check in onActivityResult.
			apply_button.setVisibility(View.GONE);
			apply_button.setOnClickListener(new Button.OnClickListener() {			
				@Override
				public void onClick(View v) {	      
					// With no tags the dialog only informs, and the flow stops here. The user must
					// add a tag and tap again.
					if(tagVector.size() == 0 ){
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ApplyActivity.this);    	
						dialogBuilder.setTitle("");
				   		dialogBuilder.setMessage(getResources().getString(R.string.atleastone));
				   		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   			public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Yes */
				   				return;
				   			}
				   		});
					
				   		dialogBuilder.setCancelable(true);
				   		dialogBuilder.create().show();
				   	 	
					}
					else{
						// The coordinates are passed as strings, 0.0 when no GPS was read. Request
						// code 300 routes the result back to the upload branch of
						// onActivityResult, which expects a price extra.
						Intent i = new Intent(ApplyActivity.this, ApplyActivity2.class);
					
				    	i.putExtra("lat",Double.toString(pic0.lat));
				    	i.putExtra("lng",Double.toString(pic0.lng));
				    	i.putExtra("pic_no", pic_no);
				
				    	startActivityForResult(i,300);

				    	
						overridePendingTransition(R.anim.activity_open_translate,
								  R.anim.activity_close_scale);
					}
				}
			});
		}
    }
    
    SegmentedRadioGroup segmentGroup;
    Vector<String> tagVector;	
    private Button apply_button, cancel_button;
    TextView textView1, textView2, textView3, textView4;
    /**
     * Scales by powers of 1024 and prints at most one decimal. For example, 1536 gives digitGroups
     * = floor(log10(1536)/log10(1024)) = 1 and 1536/1024 = 1.5, so "1.5 KB". 3,000,000 gives group
     * 2 and 2.861, so "2.9 MB". 500 gives "500 B", and a size of 0 or less gives "0".
     */
    public static String getFileSize(long size) {
    	String strSize = null;
    	if (size <= 0) return "0";
    	final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    DecimalFormat formatter = new DecimalFormat("#,##0.#");
	    strSize = formatter.format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    	return strSize;
    }
	
	/**
	 * Runs on the worker thread started by the 300 result. It writes the parts in this order:
	 * session_key, pic_no, points, hashtag, img_0, img_thumb, img_mini, meta_data, then reads the
	 * whole reply and maps it to a code. Any exception is logged and yields -1.
	 */
	protected int ApplyPic( ) throws Exception
    {
        try
        {
            //------------------ CLIENT REQUEST
            URL url = new URL(URL);
            // Open a HTTP connection to the URL
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            // The body is framed by hand with this fixed boundary, which must match the one
            // declared in the Content-Type header.
            String boundary = "*****";
      		String lineEnd = "\r\n";
      		String twoHyphens = "--";
    		conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            String session_key = new PersistentSession(this).GetSession();
            // Each part opens with CRLF, "--" and the boundary. The leading CRLF also ends the
            // previous part's value, which is written without a trailing line break.
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
					  "Content-Disposition: form-data; name=\"session_key\"" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.write(session_key.getBytes("UTF-8"));

				dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
						  "Content-Disposition: form-data; name=\"pic_no\"" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.write(pic_no.getBytes("UTF-8"));
					
					
					dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
							"Content-Disposition: form-data; name=\"points\"" + lineEnd);
						dos.writeBytes(lineEnd);
						// price comes from ApplyActivity2's result and is "" if none was set.
						dos.write(price.getBytes("UTF-8"));
				
						// An empty list sends the literal text (null). Otherwise tags are joined
						// with commas and no trailing comma, so tags sea and sky give "sea,sky".
						if(tagVector.size()==0){
		                	dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
									  	 "Content-Disposition: form-data; name=\"hashtag\"" + lineEnd);
											dos.writeBytes(lineEnd);
											dos.write("(null)".getBytes("UTF-8"));
			            }
		                else{
		                	String Hash = new String();
		                	Hash = "";
		                	for(int index=0 ; index < tagVector.size() ; index++)
		                	{
		                		Hash = Hash+ tagVector.get(index);
		                		
		                		if(index != tagVector.size()-1){
		                			Hash = Hash + ",";
		                		}
		                	}
		                	
			                dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
								  "Content-Disposition: form-data; name=\"hashtag\"" + lineEnd);
								dos.writeBytes(lineEnd);
								dos.write(Hash.getBytes("UTF-8"));
						}
    
            
            /************* Form Main Image **************/
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
						  "Content-Disposition: form-data; name=\"img_0\";" + lineEnd +
						  "filename=\"" + "file_img0" + "\"" + lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			dos.writeBytes(lineEnd);
			
			// The buffer holds the whole file, but the loop still handles short reads. Each chunk
			// is flushed and added to the progress bar, whose maximum is this file's length, so
			// the bar fills as the last bytes go out.
			byte[] bytes = new byte[(int) ImageFile.length()];
			BufferedInputStream bufInput = new BufferedInputStream(new FileInputStream(ImageFile)); 
			int bytesRead;
			while((bytesRead = bufInput.read(bytes)) != -1) {
				dos.write(bytes, 0, bytesRead);
				dos.flush();
				pd.incrementProgressBy(bytesRead);
			}
			
            /************* Form thumb Image **************/
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
						  "Content-Disposition: form-data; name=\"img_thumb\";" + lineEnd +
						  "filename=\"" + "file_img_thumb" + "\"" + lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			dos.writeBytes(lineEnd);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The thumbnail is re-encoded as JPEG at quality 100 on every call. It is not kept as
			// encoded bytes.
			thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] thumbByte = baos.toByteArray();
			dos.write(thumbByte);
			
            /************* Form Mini Image **************/
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
						  "Content-Disposition: form-data; name=\"img_mini\";" + lineEnd +
						  "filename=\"" + "file_img_mini" + "\"" + lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
			dos.writeBytes(lineEnd);
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The mini image is the on-screen watermarked bitmap at its scaled size, not the
			// original file.
			ImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			dos.write(byteArray);
			stream.close();
			System.gc();

			/* **************** Meta Data **************** 
			 * 0. Date
			 * 1. Device name
			 * 2. File Length
			 * 3. Resolution
			 * 4. lat
			 * 5. lng
			 */
			String meta_data = pic0.date + "|" + getDeviceName() + "|" +
					pic0.length + "|" + pic0.width + "x" + pic0.height + 
					"|" + pic0.lat + "|" + pic0.lng;
			
			// For example, a 4000x3000 photo taken at orientation 90 with no GPS ends in
			// "|3000x4000|0.0|0.0", because the sizes were already swapped and the coordinates
			// print as doubles.
			Log.d("cyvotro", "META " + meta_data);
			
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd + 
					  "Content-Disposition: form-data; name=\"meta_data\"" + lineEnd);
				dos.writeBytes(lineEnd);
				dos.write(meta_data.getBytes("UTF-8"));
			// Ends the meta_data value before the closing delimiter, which adds "--" after the
			// boundary.
			dos.writeBytes(lineEnd);

			/* end multipart form data*/
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Reading the input stream sends the request and waits for the reply.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), "UTF-8"));
			
			StringBuilder s = new StringBuilder();
            String sResponse = null;
			// Lines are joined without separators, so the result="…" checks below search the whole
			// reply as one string.
			while ((sResponse = reader.readLine()) != null)
				s  = s.append(sResponse);

			dos.flush();
			dos.close();

			Log.i("jouleeat", "Response: " + s.toString());
			// Only once the server has the photo (00) or had it already (03) are the camera's own
			// temp file (launchCamera's SD_CARD_TEMP_DIR; a photo from the album stays) and the
			// thumbnail let go. After a failure the file and both bitmaps stay for another try. The
			// watermarked bitmap is recycled in onDestroy, because the screen shows it until it closes.
			if ( s.toString().contains("result=\"00\"") || s.toString().contains("result=\"03\"")) {
				if (SD_CARD_TEMP_DIR.equals(pic0.path)) ImageFile.delete();
				thumb.recycle();
				thumb = null;
			}
			// Server codes map as follows: "00" to 0, "03" to 3 and "02" to 2. Any other reply
			// falls through to -1, and so does an exception, once logged.
			if ( s.toString().contains("result=\"00\"")) {
				 return 0;
			} else if ( s.toString().contains("result=\"03\"")) {
				return 3;
			} else if ( s.toString().contains("result=\"02\"")) {
				return 2;
			}
			
        }catch(Exception e){
    			Log.e(e.getClass().getName(), e.getMessage());
        }
         return -1;
    }
    
    /**
     * A model that already starts with the manufacturer (case-sensitive) is used alone. For
     * example, maker "acme" with model "acme 5" gives "Acme 5", and maker "acme" with model "Z5"
     * gives "Acme Z5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest. Null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }    
    
	private void RunCamera()
	{
		launchCamera();
	}
	
	private void RunAlbum() {
		launchPictureLibrary();
	}
	

    /**
     * Two-pass decode. A bounds-only pass finds the smallest integer scale with w*h/scale² ≤
     * IMAGE_MAX_SIZE. Then scale-1 is used as inSampleSize to get an image still above the target,
     * and createScaledBitmap brings it to about IMAGE_MAX_SIZE pixels with the same aspect ratio.
     * An IOException returns null.
     */
    public Bitmap GetScaledImage(String path, int rotation)
    {
        Bitmap          orgBitmap   = null;
        Bitmap          bitmap      = null;
        
        File file = new File(path);

        try 
        {	
        	FileInputStream fis = new FileInputStream(file);

            BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			orgBitmap = BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Smallest sample size that brings the pixel count down to IMAGE_MAX_SIZE
			int scale = 1;

			// For example, 4000x3000 = 12,000,000 pixels needs scale² ≥ 24, so scale becomes 5. A
			// photo at or under 500,000 pixels keeps scale 1 and is decoded unscaled, never
			// enlarged.
			while ((o.outWidth * o.outHeight) * (1. / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
				scale++;
			}
			Log.d("DEBUG", "scale = " + scale + ", orig-width: " + o.outWidth + ", orig-height: " + o.outHeight);

			fis = new FileInputStream(file);

			if (scale > 1) {
				// Continuing the example: inSampleSize 4 decodes 1000x750. Then y =
				// sqrt(500000/(1000/750)) ≈ 612.4 and x ≈ 816.5, which truncate to 816x612, about
				// 499,400 pixels. With scale 2 this step decodes at full size and relies only on
				// the resize.
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				o = new BitmapFactory.Options();
				o.inSampleSize = scale;

				orgBitmap = BitmapFactory.decodeStream(fis, null, o);

				// resize to desired dimensions
				int height = orgBitmap.getHeight();
				int width = orgBitmap.getWidth();
				Log.d("DEBUG", "1th scale operation dimenions - width: " + width + ", height: " + height);

				double y = Math.sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
				double x = (y / height) * width;

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(orgBitmap, (int) x, (int) y, true);
				orgBitmap = scaledBitmap;
			} else {
				orgBitmap = BitmapFactory.decodeStream(fis);
			}
			fis.close();

			Log.d("DEBUG", "bitmap size - width: " + orgBitmap.getWidth() + ", height: " + orgBitmap.getHeight());
    	
        	
        	// Callers in this class pass 0 here and apply EXIF rotation themselves afterwards.
        	if(rotation != 0) {
	            Log.d("DEBUG", "Change Orientation!!");

        		Matrix matrix = new Matrix();
        		matrix.postRotate(rotation);
        		bitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
        	}
        	else {
        		bitmap = orgBitmap;
        	}
        } 
        catch (IOException e) 
        {
            Log.e("DEBUG", e.getMessage(), e);
            bitmap = null;
        } 
        return bitmap;
    }
    	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}         
    
    /**
     * Request code 1 routes the picked image to the album branch of onActivityResult.
     */
    private void launchPictureLibrary() {
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    	photoPickerIntent.setType("image/*");
    	
    	// 파일 찾는 액티비티 실행
        startActivityForResult(photoPickerIntent, 1);
    }
    
    /**
     * Needs mounted external storage. Otherwise a dialog is shown and nothing is launched. The
     * output path contains the current milliseconds, so each launch names a new file, and the
     * camera is told to write there through EXTRA_OUTPUT.
     */
    private void launchCamera() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)  ) {
    		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    		dialogBuilder.setTitle(getResources().getText(R.string.sdcard_title));
    		dialogBuilder.setMessage(getResources().getText(R.string.sdcard_message));
    		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Yes */
   
    			}
    		});
    		dialogBuilder.setCancelable(true);
    		dialogBuilder.create().show();
    		return;
    	}
    	// image 캡쳐하기 위해 camera app을 실행시킨다.
    	SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator
    			    + "jouleeat" + File.separator + "wp-" + System.currentTimeMillis() + ".jpg";
    	Log.d("cyvotro", "SD + " + SD_CARD_TEMP_DIR);
		Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SD_CARD_TEMP_DIR)));
	    File directory = new File(SD_CARD_TEMP_DIR).getParentFile();
	    // If the folder cannot be created, the error is only printed and the camera is still
	    // launched.
	    if(!directory.exists() && !directory.mkdirs())
	    {
	        try {
				throw new IOException("Path to file could not be created.");
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    // camera app 실행하는 activity
	    startActivityForResult(takePictureFromCameraIntent, 0);
    }
    
    /**
     * Copies the image into a new ARGB_8888 bitmap and draws the watermark drawable centred on it
     * with a null paint. The source bitmap is left untouched. For example, an 816x612 image with a
     * 200x100 mark draws it at (308, 256), using integer division.
     */
    public Bitmap applyWatermarkColorFilter(Bitmap image){
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, null);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);

        canvas.drawBitmap(bitmap, image.getWidth() / 2 - bitmap.getWidth() / 2, image.getHeight() / 2 - bitmap.getHeight() / 2, null);
        return result;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 if (resultCode == RESULT_OK) { // 파일 선택 성공
			 if( requestCode == 300 ) {
				 // The dialog is built here on the UI thread before the worker starts, because
				 // ApplyPic updates it while sending.
				 pd = new ProgressDialog(this);
				 pd.setMessage("Uploading...");
				 pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				 pd.setProgress(0);
				 // The progress maximum is the length of ImageFile, the file that ApplyPic sends.
				 pd.setMax((int)ImageFile.length());
				 pd.show();
				 final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);		         

				 // The worker reads this field through ApplyPic, so it must be set before the
				 // thread starts.
				 price = data.getExtras().getString("price");
			        new Thread() {
						@Override
						public void run() {
							
							// The worker gets its own Looper so the AlertDialogs built on it below
							// have a message queue. Looper.loop() at the end keeps that queue
							// running.
							Looper.prepare();
							
							try {	

								int nRet = ApplyPic();
								pd.dismiss();
								// On 0, OK returns RESULT_OK to the caller and closes. On 3, OK
								// closes without a result. On any other code, OK leaves the screen
								// open, so the apply button can be tapped again.
								if(nRet == 0) {
									dialogBuilder.setTitle("Success");
									dialogBuilder.setMessage(getResources().getString(R.string.submitted));
									dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) { 
											
											Intent mIntent = new Intent();
										
											setResult(RESULT_OK, mIntent);
											finish();									 		 
										}
									});
									dialogBuilder.setCancelable(true);
									dialogBuilder.create().show();
								} else if(nRet == 3) {
									
									dialogBuilder.setTitle("Fail");
							   		dialogBuilder.setMessage(getResources().getString(R.string.Already));
							   		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							   			public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Yes */
							   				
							   				finish();
							   											   				
							   			}
							   		});
							   		dialogBuilder.setCancelable(true);
						   			dialogBuilder.create().show();
						   			
								} else {
									dialogBuilder.setTitle("Fail");
							   		dialogBuilder.setMessage(getResources().getString(R.string.uploadFail));
							   		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							   			public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Yes */
							   			}
							   		});
							   		dialogBuilder.setCancelable(true);
						   			dialogBuilder.create().show();
						   			
								}
								
								
							} catch (Exception e) {
					    		Log.e(e.getClass().getName(), e.getMessage());
							}
							
							Looper.loop();
						}
					}.start();
			 }
		 if (requestCode == 0 ) // 파일 선택 성공 - 카메라로 찍은 사진
		 {
			Bitmap bm = null;							// 실제 사용할 비트맵 선언					
			// The camera wrote its photo to the path chosen in launchCamera. The picture's date is
			// the moment the result arrives, not read from the file.
			ImageFile  = new File(SD_CARD_TEMP_DIR);
			pic0 = new Picture();
			pic0.path = SD_CARD_TEMP_DIR;
			
			
			CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", (new Date()).getTime());
			pic0.setDate(s.toString());
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(ImageFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
					
			// A bounds-only decode records the original pixel size without loading the pixels.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, o);
			
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
					 
			pic0.width = o.outWidth;
		    pic0.height = o.outHeight;
		    
		    pic0.length = getFileSize(ImageFile.length());
			// This bitmap is the scaled one from GetScaledImage, about 500,000 pixels. pic0 keeps
			// the original size.
			bm = GetScaledImage(pic0.path, 0);
			int rotate = 0;
			try {
				ExifInterface exif = new ExifInterface(ImageFile.getAbsolutePath());
				// Only the three plain rotations are mapped. Normal, mirrored and transposed
				// orientations leave rotate at 0.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90: {
						rotate = 90;
						break;
					}
					case ExifInterface.ORIENTATION_ROTATE_180: {
						rotate = 180;
						break;						
					}
					case ExifInterface.ORIENTATION_ROTATE_270: {
						rotate = 270;
						break;						
					}
				}

				            // Read the GPS position from the EXIF data, if present
				            float f1 = 0, f2 = 0;
				            // GPS values are read only when a longitude tag exists. Otherwise lat
				            // and lng stay at 0.
				            if(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)!=null){
					            f1 = convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
					            // Any reference other than "E" makes the longitude negative, and
					            // any other than "N" makes the latitude negative, so "W" or "S"
					            // give western or southern values.
					            if( !exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).equals("E") ) f1 = -f1;
					            f2 = convertToDegree(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
					            if( !exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).equals("N") ) f2 = -f2;
				                
				                pic0.lat = f2; pic0.lng = f1;
				            }
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			
			// The scaled bitmap is rotated upright here. The thumbnail and the watermarked copy
			// are both built from the result.
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			
			thumb = ThumbnailUtils.extractThumbnail(bm, 300, 300);
			
			textView1.setText(pic0.date);
			textView2.setText(pic0.length);
			textView3.setText(getDeviceName());
			// The recorded size is swapped so it describes the upright photo. For example,
			// 4000x3000 at orientation 90 becomes 3000x4000.
			if(rotate==90 || rotate == 270) {
				int temp = pic0.width;
				pic0.width = pic0.height;
				pic0.height = temp;
			}
			textView4.setText(pic0.width + "x" + pic0.height);
			
		    ImageBitmap = applyWatermarkColorFilter(bm);	    
		    mImgView0.setImageBitmap(ImageBitmap);
			mImgView0.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			final EditText tagET = (EditText) findViewById(R.id.edit_text);
		    final Button AddButton = (Button) findViewById(R.id.action_add);
		    
			// The picker buttons are hidden and tag entry is shown, so once a photo is loaded the
			// screen moves on to tagging.
			tagET.setVisibility(View.VISIBLE);
		    AddButton.setVisibility(View.VISIBLE);
		    
		    Button albumButton = (Button) findViewById(R.id.action_album);
		    Button cameraButton = (Button) findViewById(R.id.action_camera);
		    
			albumButton.setVisibility(View.GONE);
			cameraButton.setVisibility(View.GONE);
	    	
			// The check uses the original size, not the scaled bitmap. Both sides must be at least
			// 1000 pixels. Otherwise OK closes the screen and the apply button stays hidden.
			if(pic0.width < 1000 || pic0.height < 1000){
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle("Fail");
				dialogBuilder.setMessage("Not available for sale because photo size");
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Yes */
						finish();
					}
				});
				dialogBuilder.setCancelable(true);
				dialogBuilder.create().show();
			}else{
				apply_button.setVisibility(View.VISIBLE);
			}

		 } 
		 else if (requestCode == 1) { // 파일 선택 성공 - 에서 사진 선택한 경우
			    // The file path is read from the DATA column of the first row of the content
			    // query. On a new cursor, moveToNext lands on that first row.
			    Uri imageUri = data.getData();
			
			    Cursor c = getContentResolver().query(imageUri, null, null, null, null);   
		        c.moveToNext();  
		        
		        pic0 = new Picture();
		    	pic0.path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		    	
		    	c.close();
		    	Log.d("cyvotro",pic0.path);

		    	ImageFile = new File(pic0.path);
				try {
					new ExifInterface(pic0.path);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	// Unlike the camera path, no GPS is read here, so lat and lng stay 0.
		    	Date lastModDate = new Date(ImageFile.lastModified());
		    	
				Log.d("cyvotro", "lastModDate " + lastModDate.toString());


					CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", (lastModDate).getTime());
				pic0.setDate(s.toString());
				Bitmap bm = null;							// 실제 사용할 비트맵 선언					
				
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(ImageFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
						
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fis, null, o);

				
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
						 
				pic0.width = o.outWidth;
			    pic0.height = o.outHeight;
			    
			    pic0.length = getFileSize(ImageFile.length());

				bm = GetScaledImage(pic0.path, 0);
				
				int rotate = 0;
				try {
					ExifInterface exif2 = new ExifInterface(ImageFile.getAbsolutePath());
					int orientation = exif2.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					// Same orientation mapping as the camera branch. GPS handling is the only
					// difference, as noted above.
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90: {
							rotate = 90;
							break;
						}
						case ExifInterface.ORIENTATION_ROTATE_180: {
							rotate = 180;
							break;						
						}
						case ExifInterface.ORIENTATION_ROTATE_270: {
							rotate = 270;
							break;						
						}
						
					}
				    
				} catch (Exception e) {
					e.printStackTrace();
				}
				
        		Matrix matrix = new Matrix();
        		matrix.postRotate(rotate);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				
				thumb = ThumbnailUtils.extractThumbnail(bm, 300, 300);

				textView1.setText(pic0.date);
				textView2.setText(pic0.length);
				textView3.setText(getDeviceName());
				if(rotate==90 || rotate == 270) {
					int temp = pic0.width;
					pic0.width = pic0.height;
					pic0.height = temp;
				}
				textView4.setText(pic0.width + "x" + pic0.height);
			    ImageBitmap = applyWatermarkColorFilter(bm);
			    mImgView0.setImageBitmap(ImageBitmap);
			    mImgView0.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				final EditText tagET = (EditText) findViewById(R.id.edit_text);
			    final Button AddButton = (Button) findViewById(R.id.action_add);
				tagET.setVisibility(View.VISIBLE);
			    AddButton.setVisibility(View.VISIBLE);
			    
			    Button albumButton = (Button) findViewById(R.id.action_album);
			    Button cameraButton = (Button) findViewById(R.id.action_camera);
			    
				albumButton.setVisibility(View.GONE);
				cameraButton.setVisibility(View.GONE);
		    	
				// Same minimum-size rule as for camera photos, applied after the 90/270 swap.
				if(pic0.width < 1000 || pic0.height < 1000){
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle("Fail");
					dialogBuilder.setMessage("Not available for sale because photo size");
					dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { /* User clicked Yes */
							finish();
						}
					});
					dialogBuilder.setCancelable(true);
					dialogBuilder.create().show();
				}else{
					apply_button.setVisibility(View.VISIBLE);
				}
		 } 
		        
		 }
	}
    
    /**
     * Returns the DATA column of the first row for the given content URI.
     */
    public String getImagePath(Uri uri) {
		
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);   
		cursor.moveToFirst();

		int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		return cursor.getString(idx);
	}

  /**
   * Returns a new bitmap rotated by angle degrees about its own bounds.
   */
  public static Bitmap RotateBitmap(Bitmap source, float angle)

  {

      Matrix matrix = new Matrix();

      matrix.postRotate(angle);

      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

  }  
    
	/**
	 * Decodes at reduced size with inSampleSize 10, which the decoder rounds down to a power of
	 * two, that is 8. It then rotates the result, builds pic0 from the file's EXIF through
	 * getpicturdata, and stamps pic0 with the rotation and the current date.
	 */
	private Bitmap addMedia(String imgPath, Uri curStream, int rotation) {
		Bitmap bmp = null;
		
		String imagePath = getImagePath(curStream);
		Log.d("jouleeat", "addMedia Image Path " + imagePath);
		
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = 10;
		bmp = BitmapFactory.decodeFile(imagePath,options2);

		bmp = RotateBitmap(bmp, rotation);

		Log.d("jouleeat", "rotation " + rotation + " " + bmp.getWidth() + " " + bmp.getHeight() + " " + bmp.getByteCount());
		Cursor c = getContentResolver().query(curStream, null, null, null, null);   
        c.moveToNext();  

        String image_path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
        // getpicturdata leaves lat and lng at 0. The GPS date it reads is overwritten just below.
        Picture pic = getpicturdata(image_path, bmp);
				pic0 = pic;
				pic0.setRotation(rotation);
				
				CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", (new Date()).getTime());
				pic0.setDate(s.toString());
				c.close();
				
		return bmp;
	}
    
	public Picture getpicturdata(String path, Bitmap bitmap) {
    	double lat = 0;
    	double lng = 0;
    	ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// lat and lng are always 0 here. The date and time come from the EXIF GPS stamps, so they
		// may be null.
		return new Picture(path, bitmap, lat, lng, /*date*/exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP), /*time*/exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
	}
    
	/**
	 * Parses an EXIF rational triple "d/dd,m/md,s/sd" into decimal degrees. For example,
	 * "10/1,30/1,3600/100" gives 10 + 30/60 + 36/3600 = 10.51. Each of the three parts must
	 * contain a slash, and the result is unsigned: callers apply the hemisphere sign.
	 */
	private float convertToDegree(String stringDMS) {

		String[] DMS = stringDMS.split(",", 3);

		String[] stringD = DMS[0].split("/", 2);
		Double D0 = new Double(stringD[0]);
		Double D1 = new Double(stringD[1]);
		Double FloatD = D0 / D1;

		String[] stringM = DMS[1].split("/", 2);
		Double M0 = new Double(stringM[0]);
		Double M1 = new Double(stringM[1]);
		Double FloatM = M0 / M1;

		String[] stringS = DMS[2].split("/", 2);
		Double S0 = new Double(stringS[0]);
		Double S1 = new Double(stringS[1]);
		Double FloatS = S0 / S1;

		return (float) (FloatD + (FloatM / 60) + (FloatS / 3600));
		
	}

	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Uses the same exit animation as the close button in the action bar.
	    overridePendingTransition(R.anim.nothing_down, R.anim.slide_down);
	}
	
	/**
	 * Created in the 300 branch of onActivityResult before ApplyPic runs, which advances it by the
	 * bytes sent.
	 */
	ProgressDialog pd;
	String price = "";
	@Override
	protected void onResume() {
	    super.onResume();
	    MyApplication.activityResumed();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();

	}
	@Override
	protected void onDestroy() {
		// Releases only the watermarked bitmap. thumb is released by ApplyPic after a successful
		// upload.
		super.onDestroy();
		// The screen shows the watermarked bitmap until it closes, so it is recycled only here.
		if (ImageBitmap != null) {
			ImageBitmap.recycle();
			ImageBitmap = null;
		}
	}

	/**
	 * Loads a picture off the UI thread. The constructor shows a blocking progress dialog, run()
	 * calls addMedia and posts message 0, and the handler finishes the work on the thread that
	 * created this object.
	 */
	private class AddMediaThread implements Runnable {
		Bitmap bitmap ;
		private ProgressDialog progress;
		private String mImagePath = null;
		private Uri mCurStream = null;
		private int mRotation = 0;
		
		public AddMediaThread(String imgPath, Uri curStream, int rotation) {
			mImagePath = imgPath;
			mCurStream = curStream;
			mRotation = rotation;
			progress = ProgressDialog.show(ApplyActivity.this, "Loading", "", true, false);
		}
		public void run() {
			 bitmap = addMedia(mImagePath, mCurStream, mRotation);
	        handler.sendEmptyMessage(0);
		}

		/**
		 * The handler is created as a field during construction, so it binds to the constructing
		 * thread's Looper. handleMessage then runs there and can touch the views.
		 */
		private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	progress.dismiss();
	        	mImgView0.setImageBitmap(bitmap);
				mImgView0.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				File picFile;
				picFile = new File(pic0.path);
				FileInputStream ffis = null;
				try {
					ffis = new FileInputStream(picFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				BitmapFactory.Options oo = new BitmapFactory.Options();
				
				oo.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(ffis, null, oo);
				try {
					ffis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
						 
				// These are the original pixel sizes from a bounds-only decode. Unlike
				// onActivityResult, this path does not swap them for mRotation.
				pic0.width = oo.outWidth;
			    pic0.height = oo.outHeight;

				File f = new File(pic0.path);
				long length = f.length();

				// A positive g_length takes priority over the file's own length for the size text.
				if (g_length > 0) pic0.length = getFileSize(g_length);
				else pic0.length = getFileSize(length);
				textView1.setText(pic0.date);
				textView2.setText(pic0.length);
				textView3.setText(getDeviceName());
				textView4.setText(pic0.width + "x" + pic0.height);
				Log.d("jouleeat","IMAGE " + pic0.path + " length " + length);
				
			}
	    };
	}
}
