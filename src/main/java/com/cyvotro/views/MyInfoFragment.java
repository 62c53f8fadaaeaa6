/*
 * Shows the signed-in user's profile screen: a fetched profile, a six-row menu, profile photo
 * replacement and a notification badge. onCreate sends a session-keyed GET through RequestTask,
 * whose text reply on the main thread goes to ResponseProc, which fills ProfileObj; SetMyInfo and
 * the list adapter then render it. Choosing Album or Camera from row 1's context menu sets
 * bIsUploadProfile, and the picked or captured image returns through onActivityResult to addMedia.
 * addMedia shows a local thumbnail and uploads it on a worker thread through UploadUserIcon. The
 * flag also makes the next onResume skip its profile refetch and SetMyInfo keep the local preview,
 * while NotiReceiver, registered in onCreate and onResume and unregistered in onPause, feeds
 * broadcast counts to SetBadge.
 */
package com.cyvotro.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.cyvotro.Log;
import com.cyvotro.MyApplication;
import com.cyvotro.R;
import com.cyvotro.account.Account;
import com.cyvotro.images.ImageHelper;
import com.cyvotro.images.SmartImageView;
import com.cyvotro.images.WebImageCache;
import com.cyvotro.utils.BadgeView;
import com.cyvotro.utils.JouleeatDB;
import com.cyvotro.utils.JouleeatGlobal;
import com.cyvotro.utils.MySSLSocketFactory;
import com.cyvotro.utils.PersistentSession;
import com.cyvotro.utils.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Profile tab fragment; most fields carry state from one callback to another, for example between
 * the picker result, the upload thread and the asynchronous profile reply.
 */
public class MyInfoFragment extends Fragment {

    /**
     * Profile endpoint; onCreate and onResume append the session key as the session_key query
     * parameter.
     */
    final static String URL = "https://api.service.example/mobile/xml/get_profile.php";
    /**
     * Tag of the reply element whose children ResponseProc copies into ProfileObj.
     */
    final static String KEY_PROFILE = "get_profile";
    /**
     * Prefix joined with user_icon in SetMyInfo when the stored icon value is not already an https
     * URL.
     */
    final static String IMAGE_BASE_URL  = "https://api.service.example/mobile/icons/";
    /**
     * Request code handled in onActivityResult, next to the literal codes 0 (album), 1 (camera)
     * and 11 (settings); PASSWORD_CHANGE results fall to the default branch there.
     */
    final static int PROFILE_EDIT = 10;
    final static int PASSWORD_CHANGE = 15;
    final static int PRO_AUTH = 20;
    /**
     * Stays null until the first profile reply parses; the list adapter, the click listener and
     * onResume all check for that.
     */
    private ProfileObj profileObj = null;

    /**
     * Edge length in pixels of the square image GetThumbnail produces.
     */
    final int THUMBNAIL_SIZE = 64;
    /**
     * Pixel-area limit (width times height) for GetScaledImage, not a byte count; 1200 by 1000 is
     * exactly at the limit.
     */
    final int IMAGE_MAX_SIZE = 1200000;

    /**
     * Set when Album or Camera is chosen. While it is true, onResume skips its refetch and
     * SetMyInfo leaves the local preview in place. It is cleared by a cancelled result or by the
     * next onResume.
     */
    boolean bIsUploadProfile = false;

    /**
     * Upload progress dialog shown by addMedia; each branch of the upload thread dismisses it.
     */
    public ProgressDialog pd;

    /**
     * Full path the camera app writes its photo to; launchCamera sets it and the request-1 result
     * reads it back.
     */
    private String SD_CARD_TEMP_DIR = "";

    boolean isPhotoChangeClicked = false;
    boolean bIsSaved = false;

    /**
     * Rotation in degrees of the last picked or captured image, as found in onActivityResult.
     */
    int g_rotation = 0;
    /**
     * Media-store file path of the picked image. UploadUserIcon sends the img_0 part only when
     * this is non-empty, and it uses the path as that part's filename.
     */
    private String image0_path = "";
    ActionBar mActionBar;
    NotiReceiver Receiver;
    IntentFilter intentFilter;

    private Account account;
    private TextView nameText, pointText;
    MyInfoListAdapter Adapter;
    ListView mListView;
    BadgeView badgeView;
    ImageButton mNotiButton, mEditButton, mUpButton;

    /**
     * Thumbnail bytes built by addMedia and written as the img_0 body by UploadUserIcon.
     */
    byte[] finalBytes;
    /**
     * String fields of one profile reply, null until ResponseProc sets them; email comes from the
     * active account rather than from the reply.
     */
    class ProfileObj {
        String email;
        String user_id;
        String role;
        String point;
        String username;
        String noti_flag;
        String noti_flag2;
        String version;
        String reg_type;
        String user_icon;
        String intro_key;
        String is_intro;
    }

    /**
     * Runs before onCreateView, so the profile reply may arrive after the views exist; that is why
     * the reply handlers look views up on the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The database handle is a shared static that is created here only if nothing created it
        // earlier.
        if (JouleeatGlobal.jDB==null) {
            JouleeatGlobal.jDB = new JouleeatDB(getActivity());
        }

        account = JouleeatGlobal.jDB.getActiveAccount();
        Log.d("jouleeat", "ID : " + account.UserID);
        setActionBar();

        // Broadcasts with this action and the default category update the badge; onPause
        // unregisters the receiver and onResume registers it again.
        Receiver = new NotiReceiver();
        intentFilter = new IntentFilter("com.jouleeat.noti.badge");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(Receiver, intentFilter);
        Log.d("jouleeat", URL);
        PersistentSession session = new PersistentSession(getActivity());
        String session_key = session.GetSession();

        String urlString = URL + "?session_key=" + session_key;
        // The GET runs on a background thread, and the reply is routed by
        // RequestTask.onPostExecute.
        new RequestTask().execute(urlString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d("jouleeat", "onCreateView 2");
        getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.joule_myinfo, null);
        mListView = (ListView) v.findViewById(R.id.list_view);
        Adapter = new MyInfoListAdapter(getActivity());
        mListView.setAdapter(Adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                Log.d("cyvotro", "onItemClick " + position);
                // Rows 0 and 4 read profileObj. It is null until a profile reply arrives: row 0
                // then opens the points without the extra, row 4 does nothing.
                if(position==0){
                    Intent intent =new Intent(getActivity(), PointActivity.class);
                    if (profileObj != null) intent.putExtra("point", profileObj.point);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
                else if(position==1){
                    // The row is registered only long enough to open its context menu, so a long
                    // press does not show it; the chosen item comes back through
                    // onContextItemSelected.
                    registerForContextMenu(view);
                    getActivity().openContextMenu(view);
                    unregisterForContextMenu(view);
                }
                else if(position==2){
                    Intent i =new Intent(getActivity(), PasswordChangeActivity.class);
                    startActivityForResult(i, PASSWORD_CHANGE);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
                else if(position==3){
                    Intent intent =new Intent(getActivity(), MyCyvotroActivity.class);
                    // When this returns OK, onActivityResult redraws from the cached profile.
                    startActivityForResult(intent, PROFILE_EDIT);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
                else if(position==4 && profileObj != null){
                    Intent i =new Intent(getActivity(), SettingActivity.class);
                    i.putExtra("user_id", profileObj.user_id);
                    i.putExtra("noti_flag", profileObj.noti_flag);
                    i.putExtra("noti_flag2", profileObj.noti_flag2);
                    // Request code 11: on OK, onActivityResult copies the returned noti_flag into
                    // profileObj.
                    startActivityForResult(i, 11);
                    getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
                }
                else if(position==5){
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type narrows the chooser to apps that handle mail.
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@service.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "");
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 0, 0, getResources().getString(R.string.Album));
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.add(0, 1, 0, getResources().getString(R.string.Camera));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case 0:
                // Set before launching, so the resume that follows the picker's return skips the
                // profile reload.
                bIsUploadProfile = true;
                launchPictureLibrary();
                break;
            case 1:
                bIsUploadProfile = true;
                launchCamera();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public void onContextMenuClosed(Menu menu) {
    }

    private void launchPictureLibrary() {
        // The picked content URI comes back under request code 0, in the result intent's data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, 0);
    }

    /**
     * Requires mounted external storage, shows a dialog and returns if it is absent, and otherwise
     * asks the camera app to write a full-size photo to a new path on that storage.
     */
    private void launchCamera() {

        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getResources().getText(R.string.sdcard_title));
            dialogBuilder.setMessage(getResources().getText(R.string.sdcard_message));
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialogBuilder.setCancelable(true);
            dialogBuilder.create().show();
            return;
        }

        // The millisecond timestamp keeps each capture's file name distinct, giving
        // wp-<millis>.jpg inside the folder on external storage.
        SD_CARD_TEMP_DIR = Environment.getExternalStorageDirectory() + File.separator + "jouleeat" + File.separator + "wp-" + System.currentTimeMillis() + ".jpg";

        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SD_CARD_TEMP_DIR)));

        // Creates the parent folder if it is missing; if that fails the error is only logged and
        // the camera still starts.
        File file = new File(SD_CARD_TEMP_DIR);
        File parent = file.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                try {
                    throw new IOException("Path to file could not be created.");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Request code 1: onActivityResult reads SD_CARD_TEMP_DIR back to find the photo.
        startActivityForResult(takePictureFromCameraIntent, 1);
    }

    /**
     * Builds a thumbnail sized from the shorter screen side and shows it in the profile icon view.
     * It then resolves curStream to a file path and uploads on a worker thread. imgPath goes to
     * ImageHelper, curStream to the content resolver, and rotation to createThumbnail.
     */
    private void addMedia(String imgPath, Uri curStream, int rotation) {
        ImageHelper ih = new ImageHelper();
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Bitmap resizedBitmap;

        int innerWidth = display.getWidth();
        int innerHeight = display.getHeight();

        // innerWidth becomes the shorter screen side, so the result does not depend on
        // orientation.
        if (innerWidth > innerHeight)
            innerWidth = innerHeight;

        float sizeScaleFactor;

        HashMap<String, Object> mediaData = ih.getImageBytesForPath(imgPath, getActivity());

        if (mediaData == null) {
            Toast.makeText(getActivity(), "Album fail", Toast.LENGTH_SHORT).show();
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            byte[] bytes = (byte[]) mediaData.get("bytes");

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

            // Landscape images get 0.40 of the short side and all others 0.25; with a 1080-pixel
            // short side that is 432 for landscape and 270 for portrait or square.
            if ((opts.outWidth > opts.outHeight))
                sizeScaleFactor = 0.40f;
            else
                sizeScaleFactor = 0.25f;


            // Size and rotation go to createThumbnail as strings; the result stays in finalBytes
            // for the upload thread.
            finalBytes = ih.createThumbnail(bytes, String.valueOf((int) (innerWidth * sizeScaleFactor)), String.valueOf(rotation), true);
            resizedBitmap = BitmapFactory.decodeByteArray(finalBytes, 0, finalBytes.length);

            Log.i("jouleeat", "IMAGE " + finalBytes.length);

            // The DATA column of the content URI gives the file path, which becomes image0_path
            // and the upload's filename.
            Cursor c = getActivity().getContentResolver().query(curStream, null, null, null, null);
            c.moveToNext();
            image0_path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));

            Log.i("jouleeat", "IMAGE " + image0_path);
            SmartImageView im0 = (SmartImageView) getActivity().findViewById(R.id.profile_icon);
            im0.setImageBitmap(resizedBitmap);
            im0.setScaleType(ImageView.ScaleType.CENTER_CROP);
            c.close();
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // A non-cancelable spinner that stays up until the worker thread dismisses it.
            pd = ProgressDialog.show(getActivity(), "Loading", "", true, false);
            // The upload runs off the main thread. Looper.prepare gives this thread a message
            // queue for the dialog code below, and Looper.loop then keeps the thread processing
            // that queue.
            Thread action = new Thread() {
                public void run() {
                    Looper.prepare();
                    try {
                        // True only when the reply contains result="00"; a false result shows the
                        // failure dialog, and an exception shows the exception dialog.
                        boolean bRet = UploadUserIcon();
                        if (bRet) {
                            pd.dismiss();
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                        } else {
                            pd.dismiss();
                            dialogBuilder.setTitle("fail");
                            dialogBuilder.setMessage("Unknown error");
                            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            dialogBuilder.setCancelable(true);
                            dialogBuilder.create().show();
                        }
                    } catch (Exception e) {
                        pd.dismiss();
                        dialogBuilder.setTitle("fail");
                        dialogBuilder.setMessage("Exception");
                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.create().show();
                        Log.e(e.getClass().getName(), e.getMessage());
                    }
                    Looper.loop();
                }
            };
            action.start();

        }
    }

    /**
     * Delegates each check to the platform default verifier, so setting it on a connection keeps
     * the default hostname check.
     */
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Sends a multipart POST and reads the whole reply as text. The body holds session_key and,
     * when image0_path is set, finalBytes as img_0. On result "00" it stores the returned icon
     * name and returns true; any exception is logged and rethrown to the upload thread's catch.
     */
    protected boolean UploadUserIcon() throws Exception {
        HttpsURLConnection conn = null;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Parts are separated by "--*****", and the body ends with "--*****--".
        String boundary = "*****";
        final String server_url = "https://api.service.example/mobile/xml/change_user_icon.php";
        try {
            URL url = new URL(server_url);

            trustAllHosts();
            conn = (HttpsURLConnection) url.openConnection();
            conn.setHostnameVerifier(DEFAULT_VERIFIER);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream(conn.getOutputStream());

            PersistentSession session = new PersistentSession(getActivity());
            String session_key = session.GetSession();
            // A CRLF comes before the first delimiter; then the session_key part header, a blank
            // line and the key's UTF-8 bytes.
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"session_key\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.write(session_key.getBytes("UTF-8"));

            if (image0_path.length() > 0) {
                Log.d("jouleeat", "IMAGE LEN " + image0_path.length() + " IAMGE" + image0_path);
                dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"img_0\";" + lineEnd
                        + "filename=\"" + image0_path + "\"" + lineEnd);
                dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.write(finalBytes);
                Log.d("jouleeat", "POST img_0 " + image0_path);
            }
            // Ends the last part's data and writes the closing delimiter; opening the input stream
            // below sends the request and waits for the reply.
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String sResponse;
            StringBuilder s = new StringBuilder();
            // readLine strips line breaks, so the reply is joined into one line before matching.
            while ((sResponse = rd.readLine()) != null) {
                s = s.append(sResponse);
            }
            Log.i("jouleeat", "Response: " + s.toString());

            // Success means the text result="00" appears anywhere in the reply.
            if (s.toString().contains("result=\"00\"")) {
                // the new icon name is the sixth token between the tag brackets
                int n = 0;
                String new_image = new String();
                // Adjacent brackets yield no empty tokens, and with fewer than six tokens the loop
                // ends holding the last one. Example: <a result="00"><b>1</b><c>x.png</c> gives
                // a…, b, 1, /b, c, x.png, so n reaches 5 at x.png.
                StringTokenizer tokens = new StringTokenizer(s.toString(), "<>");
                while (tokens.hasMoreElements()) {
                    new_image = tokens.nextToken();
                    Log.d("jouleeat", "new_image " + new_image);
                    if (n == 5) {
                        break;
                    }
                    n++;
                }
                // An empty token keeps the previously known icon name. Before a profile has loaded
                // there is none to update.
                if (new_image.length() > 0 && profileObj != null) {
                    profileObj.user_icon = new_image;
                }

                // Records that an upload succeeded.
                bIsSaved = true;

                dos.flush();
                dos.close();
                return true;
            }
        } catch (Exception e) {

            Log.e(e.getClass().getName(), e.getMessage());
            throw e;
        }
        // Reached when the reply lacks result="00".
        return false;
    }

    /**
     * Decodes the file and scales it to 64 by 64 regardless of aspect ratio, then encodes it as
     * JPEG at quality 100. Any exception, such as a missing or undecodable file, makes it return
     * null.
     */
    public byte[] GetThumbnail(final String path) {
        byte[] ret = null;
        File file = null;
        FileInputStream in = null;
        file = new File(path);
        try {
            in = new FileInputStream(file);
            Bitmap bm = BitmapFactory.decodeStream(in);
            bm = Bitmap.createScaledBitmap(bm, THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            ret = stream.toByteArray();
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Keeps the image within IMAGE_MAX_SIZE pixels. It takes a bounds-only pass, finds the
     * smallest integer scale that brings the area under the limit, and decodes with one step less
     * subsampling. It then resizes to the limit's area with the same aspect ratio and returns JPEG
     * bytes, or null on an IOException.
     */
    public byte[] GetScaledImage(String path) {
        byte[] b = null;
        Bitmap bitmap = null;
        File sourceFile = new File(path);
        FileInputStream in_s = null;

        try {
            in_s = new FileInputStream(sourceFile);
            BitmapFactory.Options dbo = new BitmapFactory.Options();
            dbo.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in_s, null, dbo);
            in_s.close();

            int scale = 1;

            // Area shrinks by the square of scale. For 4000 by 3000 (12,000,000 pixels), scale 3
            // gives 1,333,333, still over the limit, and scale 4 gives 750,000, so the loop stops
            // at 4.
            while ((1.0 / Math.pow(scale, 2))
                    * (dbo.outWidth * dbo.outHeight) > IMAGE_MAX_SIZE) {
                scale++;
            }

            Log.d("DEBUG", "scale = " + scale + ", orig-width: " + dbo.outWidth
                    + ", orig-height: " + dbo.outHeight);

            // The bounds pass consumed the stream, so the file is reopened for the real decode.
            in_s = new FileInputStream(sourceFile);
            if (scale > 1) {
                // Uses one step less subsampling than the loop found, for example 3 when it ended
                // at 4, and leaves the exact resize below to reach the target area.
                scale--;
                BitmapFactory.Options dbo2 = new BitmapFactory.Options();
                dbo2.inSampleSize = scale;
                Bitmap resizedBitmap = BitmapFactory.decodeStream(in_s, null,
                        dbo2);

                int height = resizedBitmap.getHeight();
                int width = resizedBitmap.getWidth();
                Log.d("DEBUG", "1th scale operation dimenions - width: "
                        + width + ", height: " + height);

                // Solves width times height equal to IMAGE_MAX_SIZE with the bitmap's ratio kept.
                // For 4:3, y = sqrt(1,200,000 / 1.333) ≈ 948.7 and x ≈ 1264.9, which the casts
                // truncate to 1264 by 948.
                double y1 = Math.sqrt(IMAGE_MAX_SIZE / (((double) width) / height));
                double x1 = (y1 / height) * width;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(resizedBitmap,
                        (int) x1, (int) y1, true);
                // The intermediate subsampled bitmap is no longer needed once the scaled copy
                // exists.
                resizedBitmap.recycle();
                bitmap = scaledBitmap;

                System.gc();
            } else {
                // Images already at or under the limit have scale 1 and are decoded at full size.
                bitmap = BitmapFactory.decodeStream(in_s);
            }
            in_s.close();

            Log.d("DEBUG", "bitmap size - width: " + bitmap.getWidth()
                    + ", height: " + bitmap.getHeight());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            b = stream.toByteArray();
        } catch (IOException e) {
            Log.e("DEBUG", e.getMessage(), e);
            b = null;
        }

        return b;
    }


    /**
     * Handles a reply containing get_trans_state: when is_transfering is "1" it shows a styled
     * message, and otherwise it opens TransactionActivity.
     */
    private void ResponseTrans(String Result){
        Log.d("jouleeat", "RES " + Result);
        XMLParser parser = new XMLParser();
        Document doc = parser.getDomElement(Result); // getting DOM element

        Element e  = (Element) doc.getElementsByTagName("get_trans_state").item(0);

        String is_transfering = parser.getValue(e, "is_transfering");
        parser.getValue(e, "real_name");

        if(is_transfering.equals("1")){
            String Msg = "ccccccccccccccccccccccccc";
            AppMsg.Style style = new AppMsg.Style(2000, R.color.pink);
            AppMsg appMsg = AppMsg.makeText(getActivity(), Msg, style);
            appMsg.show();
        }
        else{
            Intent intent = new Intent(getActivity(), TransactionActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
    }


    /**
     * Creates profileObj on first use and refills the same object on later replies. Email comes
     * from the account and every other field from the first get_profile element; SetMyInfo then
     * redraws.
     */
    private void ResponseProc(String Result) {

        if (profileObj == null)
            profileObj = new ProfileObj();

        profileObj.email = account.UserID;

        try {
            Log.d("jouleeat", Result);
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(Result); // getting DOM element

            // Only the first get_profile element in the reply is read.
            Element e  = (Element) doc.getElementsByTagName(KEY_PROFILE).item(0);
            profileObj.user_id = parser.getValue(e, "user_id");
            profileObj.role = parser.getValue(e, "role");
            profileObj.point=parser.getValue(e, "point");
            profileObj.username = parser.getValue(e, "username");
            profileObj.noti_flag = parser.getValue(e, "noti_flag");
            profileObj.noti_flag2 = parser.getValue(e, "noti_flag2");
            profileObj.version = parser.getValue(e, "version");
            profileObj.reg_type = parser.getValue(e, "reg_type");
            profileObj.user_icon= parser.getValue(e, "user_icon");
            profileObj.intro_key = parser.getValue(e, "intro_key");
            profileObj.is_intro = parser.getValue(e, "is_intro");

            Log.d("jouleeat", "profileObj icon: " + profileObj.user_icon);
            SetMyInfo();
        } catch (Exception e) {
            Log.e("fol", "Error in network call", e);
            // A reply that is no profile leaves a profile that never loaded unset.
            if (profileObj.user_id == null) profileObj = null;
        }
    }

    /**
     * Pushes profileObj to the screen: the icon URL unless a local preview is being uploaded, the
     * name text, and a list refresh so that row 0 shows the points. It needs a non-null profileObj
     * with user_icon set.
     */
    private void SetMyInfo() {
        SmartImageView im0 = (SmartImageView) getActivity().findViewById(R.id.profile_icon);
        new WebImageCache(getActivity());

        if(!bIsUploadProfile){
            if(profileObj.user_icon.contains("https://")){
                im0.setImageUrl(profileObj.user_icon);
            }else{
                Log.d("cyvotro", "setImageUrl " + IMAGE_BASE_URL + profileObj.user_icon);
                im0.setImageUrl(IMAGE_BASE_URL + profileObj.user_icon);
            }
        }
        nameText = (TextView) getActivity().findViewById(R.id.profile_name);
        nameText.setText(profileObj.username);
        // Row 0 reads profileObj.point in getView, so the list is refreshed after every profile
        // update.
        Adapter.notifyDataSetChanged();
    }

    /**
     * Fixed six-row menu whose item and id are both the position; only row 0 depends on loaded
     * data.
     */
    private class MyInfoListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyInfoListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Fixed row count; each position matches a branch of the item click listener.
            return 6;

        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // A recycled row is reused instead of being inflated again.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.myinfo_list_item, null);
            }
            TextView setting_text = (TextView) v.findViewById(R.id.setting_text);

            // Row 0 gets a light grey background (245, 245, 245) and, once a profile has loaded,
            // the points with grouping separators; 1234567 shows as 1,234,567P in an English
            // locale.
            if(position==0){
                setting_text.setText(getResources().getString(R.string.currentPoints));
                RelativeLayout rlayout = (RelativeLayout) v.findViewById(R.id.rlayout);
                rlayout.setBackgroundColor(Color.rgb(245, 245, 245));
                if (profileObj != null) {
                    TextView point_text = (TextView) v.findViewById(R.id.points);
                    String point_= String.format("%,d", Integer.parseInt(profileObj.point));
                    point_text.setText(point_ + "P");
                }
            }
            // Labels for rows 1 to 5; row 0's label is set above.
            if(position==1) setting_text.setText(getResources().getString(R.string.ProfileImage));
            else if(position==2) setting_text.setText(getResources().getString(R.string.PasswordChange));
            else if(position==3) setting_text.setText(getResources().getString(R.string.youphoto));
            else if(position==4) setting_text.setText(getResources().getString(R.string.notiSet));
            else if(position==5) setting_text.setText(getResources().getString(R.string.contactus));

            return v;
        }
    }

    /**
     * Downloads the URL on a background thread and sets the result on the main thread with
     * FIT_CENTER; after an IOException the bitmap passed on is null.
     */
    public static void setImg(final ImageView im, final String url) {

        AsyncTask<Void, Void, Bitmap> t = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... p) {
                Bitmap bm = null;
                try {
                    URL aURL = new URL(url);
                    URLConnection conn = aURL.openConnection();
                    // Allows the connection to use an installed HTTP response cache.
                    conn.setUseCaches(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    bm = BitmapFactory.decodeStream(bis);
                    bis.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bm;
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                im.setImageBitmap(bm);
                im.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        };
        t.execute();
    }

    @Override
    public void onPause() {
        Log.d("jouleeat", "onPause profile");
        super.onPause();
        getActivity().unregisterReceiver(Receiver);

    }


    @Override
    public void onResume() {
        Log.d("jouleeat", "onResume profile ");
        super.onResume();
        setActionBar();

        // onActivityResult runs before this resume, so the picked image has already been handled.
        // Skipping the refetch keeps its preview, and clearing the flag lets later resumes
        // refetch.
        if(bIsUploadProfile){
            bIsUploadProfile = false;
        }else{
            // A null profileObj means the request started in onCreate has not finished (or got
            // no profile), so no second request is made.
            if(profileObj != null){
                Log.d("jouleeat", URL);
                PersistentSession session = new PersistentSession(getActivity());
                String session_key = session.GetSession();
                String urlString = URL + "?session_key=" + session_key;
                new RequestTask().execute(urlString);
            }
        }


        // SetBadge draws on this badge, which is attached to mNotiButton.
        badgeView = new BadgeView(getActivity(), mNotiButton);
        int nCount = MyApplication.getBadgeCount();
        SetBadge(nCount);

        getActivity().registerReceiver(Receiver, intentFilter);
    }

    /**
     * A positive count shows at the top right in size-10 text, and zero or less hides the badge;
     * this relies on the badgeView created in onResume.
     */
    public void SetBadge(int Count) {
        if (Count > 0) {
            badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            badgeView.setText(String.valueOf(Count));
            badgeView.setTextSize(10);
            badgeView.show();

        } else {
            badgeView.hide();
        }
    }
    /**
     * Replaces the action bar with a custom layout, hides the home icon's parent view, sets the
     * title and wires the post button to a confirmation dialog that opens ApplyActivity.
     */
    public void setActionBar(){

        mActionBar = getActivity().getActionBar();
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowHomeEnabled(true);
        View homeIcon = getActivity().findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
        mActionBar.setCustomView(R.layout.cyvotro_actionbar2);
        TextView tv = (TextView) getActivity().findViewById(R.id.title);
        tv.setText(getResources().getString(R.string.Four));

        mUpButton = (ImageButton) getActivity().findViewById(R.id.post);
        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("jouleeat", "mNotiButton onResume");
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle("");
                dialogBuilder.setMessage(getResources().getString(R.string.postMsg));
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("jouleeat", "mNotiButton onResume");
                        Intent intent = new Intent(getActivity(), ApplyActivity.class);
                        intent.putExtra("pic_no", "0");
                        // Started from the activity rather than the fragment, so request code 100
                        // returns to the activity's onActivityResult.
                        getActivity().startActivityForResult(intent, 100);
                        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.nothing);
                    }
                });
                dialogBuilder.setCancelable(true);
                dialogBuilder.create().show();
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("jouleeat", "requestCode " + requestCode);
        if (resultCode == Activity.RESULT_CANCELED) {
            bIsUploadProfile = false;
        }

        switch (requestCode) {
            case 0:
                if (intent != null || requestCode == 1 || requestCode == 3) {


                    // The picked content URI: its string goes to ImageHelper, and the URI itself
                    // is queried for orientation and path.
                    Uri selectedImage = intent.getData();
                    String imgPath = selectedImage.toString();

                    int rotation3 = 0;

                    // The ORIENTATION column holds the gallery's rotation in degrees; unless
                    // exactly one row comes back, the rotation stays 0.
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        rotation3 = cursor.getInt(0);

                        Log.d("jouleeat", "rotation " + rotation3);
                    }
                    cursor.close();


                    g_rotation = rotation3;
                    addMedia(imgPath, selectedImage, rotation3);

                }
                break;
            case 1:
                if (intent != null || requestCode == 1 || requestCode == 3) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The photo the camera wrote to the path chosen in launchCamera.
                        File f = new File(SD_CARD_TEMP_DIR);

                        try {

                            // insertImage copies the file into the media store and returns a
                            // content URI as a string, which addMedia then queries for its path.
                            Uri capturedImage = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), f.getAbsolutePath(), null, null));
                            Log.d("jouleeat", "Selected image_: " + capturedImage.toString());
                            // -1 marks that no orientation has been found yet.
                            int rotation2 = -1;
                            long fileSize = f.length();
                            Log.d("jouleeat", "fileSize: " + fileSize);

                            // Takes rows added within the last second, newest first, and uses the
                            // orientation of the first one whose size equals the temp file's.
                            // date_added is in seconds, so at 1,000,000 s the filter is date_added
                            // >= 999999.
                            Cursor mediaCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                                    MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.SIZE},"date_added>=?", new String[] {String.valueOf(System.currentTimeMillis() / 1000 - 1)}, "date_added desc");


                            if (mediaCursor != null && mediaCursor.getCount() != 0) {

                                while (mediaCursor.moveToNext()) {
                                    long size = mediaCursor.getLong(1);
                                    if (size == fileSize) {
                                        rotation2 = mediaCursor.getInt(0);
                                        break;
                                    }
                                }
                            }

                            // Reached when no media row matched the size. The EXIF tag is mapped
                            // to degrees, and any other value, including normal or a missing tag,
                            // counts as 0.
                            if (rotation2 == -1) {

                                int orientation = new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                Log.d("jouleeat", "orientation: " + orientation);

                                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    rotation2 = 90;
                                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    rotation2 = 180;
                                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    rotation2 = 270;
                                } else {
                                    rotation2 = 0;
                                }
                            }


                            Log.d("jouleeat", "rotation: " + rotation2);
                            // The temp file is deleted after its size and EXIF data are read; the
                            // media-store copy remains for the upload.
                            f.delete();

                            g_rotation = rotation2;
                            addMedia(capturedImage.toString(), capturedImage, rotation2);
                        } catch (FileNotFoundException e) {

                        } catch (Exception e) {
                        }
                    }
                }
                break;
            case PROFILE_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    // Redraws from the cached profile; the onResume that follows requests a fresh
                    // copy when a profile is loaded.
                    SetMyInfo();
                }
                break;
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    // Only noti_flag is copied from the returned extras; noti_flag2 keeps its
                    // loaded value.
                    Bundle extras = intent.getExtras();
                    profileObj.noti_flag = extras.getString("noti_flag");

                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds an Apache client using HTTP/1.1 and UTF-8, with plain http on port 80 and https on
     * port 443 through MySSLSocketFactory over an empty keystore, managed by a thread-safe
     * connection manager. Any setup exception falls back to a default client.
     */
    public DefaultHttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
    private static void trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[] {};
            }

            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }
        } };
    }

    /**
     * GETs the URL on a background thread and returns the body as text, or null on a non-200
     * status or a network error; onPostExecute routes the text on the main thread.
     */
    public class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {

            DefaultHttpClient httpclient = getNewHttpClient();
            HttpResponse response;
            String responseString = null;

            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                // A non-200 reply is closed and turned into an IOException, which the catch below
                // turns into a null result.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The body is decoded with the platform default charset.
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }


            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // request failed
            if (result == null)
                return;

            // Replies mentioning get_trans_state go to ResponseTrans, and all others are treated
            // as profile replies.
            if(result.contains("get_trans_state"))
                ResponseTrans(result);
            else
                ResponseProc(result);

        }
    }

    /**
     * Takes the badge action's broadcasts while registered and passes the parsed count to
     * SetBadge.
     */
    private class NotiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The count arrives as a string extra.
            String Count = intent.getStringExtra("count");
            Log.d("jouleeat", "RECEIVE: " + Count);
            // A missing or non-numeric "count" extra is ignored.
            Integer nCount = BadgeView.count(Count);
            if (nCount == null)
                return;
            SetBadge(nCount);
        }
    }

}
