/*
 * Runs the screen for a blocked or verification-pending account. From it the user can rename
 * themselves, pick and crop a profile image, re-check their status with the server and, for house
 * apps, choose a building, house and user type in a dialog. Each updateuser.php call goes through
 * postUserUpdate, and a "type" query parameter picks the operation. When statusPull is true, the
 * response also carries the block status and server endpoint values, which are written to the
 * local database, to the "settings" preferences and to static fields of app.core.AppUtils. The
 * dialog's spinner listeners share the selected-id fields and the house name list and map, and
 * every post is preceded by the shared progress dialog that the response callbacks dismiss.
 */
package wyse.cis.visi;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;

import app.common.LoadingDialog;

import app.core.HttpJsonClient;
import app.core.LogWriter;
import app.core.ResultCallback;
import app.core.VolleyManager;
import app.core.ui.AppUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and shared between onCreate, the signup dialog listeners, onActivityResult and
 * postUserUpdate, so their values persist across dialog openings for the life of the activity.
 */
public class ActivityBlocked extends AppCompatActivity {

    /**
     * Wraps subDeptNames directly, so the building listener refills that list in place and calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    public ArrayAdapter<String> subDeptAdapter;
    public ImageView faceView;
    public Button doneButton, cameraButton;
    public EditText hostName;
    public Dialog signupDialog;
    public Spinner subDeptSpinner;
    /**
     * Request code given to startActivityForResult by the camera button and matched in
     * onActivityResult, where it starts cropping of the picked image.
     */
    public int PICK_IMAGE_REQUEST = 4545;

    /**
     * Index 0 always holds the house prompt, so spinner position p reads subDeptNames.get(p), and
     * position 0 means nothing is chosen.
     */
    public final ArrayList<String> subDeptNames = new ArrayList<>();
    public final ArrayList<String> userTypeNames = new ArrayList<>();

    /**
     * "0" is the not-chosen value: the UPDATE button rejects a "0" building, house or user type,
     * and choosing a prompt row resets the building and house to "0".
     */
    public String selectedDeptId = "0", selectedHouseId = "0", selectedUserType = "0";
    public TextView deptText;

    /**
     * Keyed by house name, so if two houses of one building share a name, the later entry's id
     * replaces the earlier one and both spinner rows resolve to it.
     */
    public final HashMap<String,String> subDeptIds = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window styling is optional: any exception here is swallowed so the layout below is still
        // set.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar colour is only applied on API 23 and above; older devices keep the
            // theme default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(ActivityBlocked.this, R.color.colorPrimaryDark));
            }

        }
        catch(final Exception ee)
        {

        }

        setContentView(R.layout.activity_account_block);

        // Default title, replaced below when the intent carries a non-empty "text" extra.
        this.setTitle(Html.fromHtml("<font color='#ffffff'>ACCOUNT BLOCKED </font>"));

        TextView blockTitle = (TextView)findViewById(R.id.blocktitle);
        TextView blockReason = (TextView)findViewById(R.id.blockreason);
        blockTitle.setTypeface(AppUtils.getInstance().getTypeface());
        blockReason.setTypeface(AppUtils.getInstance().getTypeface());
        blockReason.setText("Your account access has been blocked for security reason. Please do contact your administrator or " +
                "wait for activation.");

        // A non-empty "text" extra switches the screen to the pending-verification wording, with
        // the extra shown as the reason; null or "" keeps the blocked message.
        if(getIntent()!=null)
        {
            String extra = getIntent().getStringExtra("text");

            if(extra!=null&&!extra.equals(""))
            {
                this.setTitle(Html.fromHtml("<font color='#ffffff'>ACCOUNT</font>"));
                blockTitle.setText("Account verification pending");
                blockReason.setText(extra);
            }
        }

        // Local but captured by the done and refresh listeners, where it serves as the anchor for
        // the offline snackbar.
        Button refreshButton = (Button)findViewById(R.id.refreshbtn);
        faceView = (ImageView)findViewById(R.id.faceView);
        cameraButton = (Button)findViewById(R.id.camerabtn);
        hostName = (EditText)findViewById(R.id.hostName);
        deptText = (TextView)findViewById(R.id.dept_text);
        doneButton = (Button)findViewById(R.id.donebtn);

        hostName.setTypeface(AppUtils.getInstance().getTypeface());

        LoadingDialog.styleTitle(deptText);

        deptText.setText("Would you like to modify house details? tap here");

        doneButton.setTypeface(AppUtils.getInstance().getTypeface());

        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.abstract_profile);
        // Offline, the profile block is hidden entirely. Online, it shows the stored name and the
        // image saved under md5 of hostMobile, or the default face icon when nothing is saved.
        if(!AppUtils.getInstance().hasNetwork)
        {
            relativeLayout.setVisibility(View.GONE);
        }
        else
        {
            // Runs before the TextWatcher is attached below, so filling in the stored name does
            // not fire onTextChanged and does not reveal doneButton.
            hostName.setText(AppUtils.getInstance().hostName);
            try
            {
                // The file name is the md5 of hostMobile, the same name onActivityResult saves
                // under, so a picked image reappears on the next visit.
                String fname = AppUtils.getInstance().md5(AppUtils.getInstance().hostMobile);
                // Rounded with radius 100 to match the other places faceView is set; a load
                // failure leaves the layout's default image.
                final Bitmap bitmap = app.core.AppUtils.loadCachedBitmap(getApplicationContext(),fname);
                if(bitmap!=null)
                    faceView.setImageBitmap(app.core.AppUtils.roundBitmap(bitmap,100));
                else
                    faceView.setImageResource(R.drawable.ic_face_new);
            }
            catch(Exception eee)
            {
            }
        }

        // The house-details link only appears when appType is "house".
        if(!AppUtils.getInstance().appType.equals("house"))
        {
            deptText.setVisibility(View.GONE);
        }
        else
        {
            deptText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.getInstance().fadeInOut(view);

                    // "acid" is written by a successful status pull in postUserUpdate; while it is
                    // empty, the link hides itself on tap instead of fetching the account.
                    SharedPreferences acidPreferences = getApplicationContext().getSharedPreferences("settings",Context.MODE_PRIVATE);
                    String acid = acidPreferences.getString("acid","");

                    if(!acid.equals(""))
                        fetchAccount(acid);
                    else
                        deptText.setVisibility(View.GONE);
                }
            });
        }

        hostName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the name, even one that restores the original text, makes the done
                // button visible; it is never hidden again here.
                doneButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.getInstance().fadeInOut(view);

                // Connectivity is checked again on every tap, separately from the hasNetwork flag
                // read once when the screen was built.
                if (app.core.AppUtils.isNetworkConnected(getApplicationContext())) {
                    Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
                    URL.appendPath("updateuser.php");
                    // Operation "nup" with uid set to hostMobile; the body carries the new name
                    // plus the device identity fields every post here sends.
                    URL.appendQueryParameter("type", "nup");
                    URL.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);

                    String url = URL.build().toString();

                    try {
                        JSONObject infoJson = new JSONObject();
                        infoJson.put("name", hostName.getText().toString());
                        infoJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        infoJson.put("ver", "22154");
                        infoJson.put("devicetype", "android");
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                        // Falls back to the literal "22154" when no key has been stored; a
                        // successful status pull replaces the "auth" preference with the server's
                        // "key".
                        infoJson.put("auth", settings.getString("auth", "22154"));

                        // Shown before queuing; postUserUpdate's response and error listeners
                        // dismiss it, as does onStop.
                        AppUtils.getInstance().createProgress(ActivityBlocked.this).show();
                        postUserUpdate(url, infoJson, settings, false);

                        // The in-memory name and the database row change right after queuing,
                        // without waiting for the response, so they hold the new name even if the
                        // server rejects it.
                        AppUtils.getInstance().hostName = hostName.getText().toString();
                        AppUtils.getInstance().getDatabase(getApplicationContext())
                                .updateUserValue(AppUtils.getInstance().hostMobile, "user_name", hostName.getText().toString());

                    } catch (Exception exx) {
                    }
                } else {
                    AppUtils.getInstance().showSnackbarWithColor("Connect to internet and refresh", refreshButton, getApplicationContext(), R.color.colorAccent);
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.getInstance().fadeInOut(view);
                // When permission is missing, checkStoragePermission raises the system request and
                // returns false, and this tap opens nothing.
                if (checkStoragePermission()) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 96);
                    intent.putExtra("outputY", 96);
                    // The chosen image returns through onActivityResult under PICK_IMAGE_REQUEST,
                    // which hands its Uri to the cropper.
                    startActivityForResult(intent, PICK_IMAGE_REQUEST);
                }

            }
        });

        // Refresh is the only caller that passes statusPull true, so its response updates the
        // block status, the auth key, the server endpoint and acid.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.getInstance().fadeInOut(view);
                if (app.core.AppUtils.isNetworkConnected(getApplicationContext())) {
                    Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
                    URL.appendPath("updateuser.php");
                    URL.appendQueryParameter("type", "devicetk");
                    URL.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);

                    String url = URL.build().toString();
                    try {
                        // A null token leaves "notification" out of the body, because
                        // JSONObject.put with a null value removes the key.
                        String deviceToken = FirebaseInstanceId.getInstance().getToken();

                        JSONObject infoJson = new JSONObject();
                        infoJson.put("notification", deviceToken);
                        infoJson.put("mobile", AppUtils.getInstance().hostMobile);
                        infoJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        infoJson.put("ver", "22154");
                        infoJson.put("devicetype", "android");
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                        infoJson.put("auth", settings.getString("auth", "22154"));

                        AppUtils.getInstance().createProgress(ActivityBlocked.this).show();
                        // The progress dialog shown just above is closed by postUserUpdate on
                        // success, failure or a parse error.
                        postUserUpdate(url, infoJson, settings, true);

                    } catch (Exception exx) {
                    }

                } else {
                    AppUtils.getInstance().showSnackbarWithColor("Connect to internet and refresh", refreshButton, getApplicationContext(), R.color.colorAccent);
                }
            }
        });
    }

    /**
     * Uses the single progress dialog held by the AppUtils singleton; it does nothing when none
     * has been created.
     */
    public final void dismissProgressDialog() { if(AppUtils.getInstance().getProgressDialog()!=null)AppUtils.getInstance().getProgressDialog().dismiss();}

    /**
     * Builds a non-cancelable dialog with three cascading spinners. Row 0 of each spinner is the
     * prompt text (deptHint, subDeptHint, userTypeHint), so spinner position p maps to JSON
     * element p-1; for example, position 2 reads element 1.
     */
    public final void showSignupDialog(final String orgName,
                                  final JSONArray depts,
                                  final JSONArray subDepts,
                                  final JSONArray userTypes,
                                  final String deptHint,
                                  final String subDeptHint,
                                  final String userTypeHint) {

        // A new Dialog is built on every call, and the field keeps only the latest, which onPause
        // and onBackPressed dismiss.
        signupDialog = new Dialog(ActivityBlocked.this);
        // Non-cancelable, so the back key and outside taps leave it open; it closes through UPDATE
        // with complete values or when the activity pauses.
        signupDialog.setCancelable(false);
        signupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        signupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        signupDialog.setContentView(R.layout.custom_signup);
        TextView orgNametv = signupDialog.findViewById(R.id.orgname);

        Spinner deptSpinner = signupDialog.findViewById(R.id.dept_name);
        // Kept in a field because the building listener below refills, resets and shows it.
        subDeptSpinner = signupDialog.findViewById(R.id.sub_dept);
        Spinner userTypeSpinner = signupDialog.findViewById(R.id.usertype);

        // Each spinner after the first stays hidden until the one before it has a real choice.
        subDeptSpinner.setVisibility(View.INVISIBLE);
        userTypeSpinner.setVisibility(View.INVISIBLE);

        userTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try{
                    // Recolours the view shown in the closed spinner; getChildAt(0) can be null
                    // before layout, hence the check.
                    if(parent.getChildAt(0)!=null)
                        ((TextView) parent.getChildAt(0)).setTextColor(0xFF555555);

                    // Position 3 reads element 2; position 0, the prompt, asks for element -1,
                    // which throws into the empty catch and leaves selectedUserType at its earlier
                    // value.
                    selectedUserType = userTypes.getJSONObject(position-1).getString("id");
                }
                catch (Exception oo)
                {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        deptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try{

                    if(parent.getChildAt(0)!=null)
                        ((TextView) parent.getChildAt(0)).setTextColor(0xFF555555);

                    // Choosing the prompt hides the house spinner and clears the building and
                    // house, so UPDATE asks for them again.
                    if(position!=0)
                    {
                        // For example, position 1 reads depts element 0, and that element's "id"
                        // string becomes the building filter below.
                        selectedDeptId = depts.getJSONObject(position-1).getString("id");

                        // Cleared in place because subDeptAdapter wraps this same list; the map is
                        // cleared so names from the previous building do not linger.
                        subDeptNames.clear();
                        subDeptIds.clear();

                        subDeptNames.add(subDeptHint);

                        // keep only the entries that belong to the selected building
                        for(int i = 0; i < subDepts.length(); i++)
                        {
                            // Plain string equality: a house is listed only when its "buildingid"
                            // text exactly equals the selected building's "id" text.
                            if(subDepts.getJSONObject(i).getString("buildingid").equals(selectedDeptId))
                            {
                                subDeptNames.add(subDepts.getJSONObject(i).getString("name"));

                                subDeptIds.put(subDepts.getJSONObject(i).getString("name"), subDepts.getJSONObject(i).getString("id"));

                            }
                        }

                        // Always true here, since the prompt was added just above, so choosing a
                        // building with no houses still shows a spinner holding only the prompt.
                        if(subDeptNames.size() > 0)
                        {
                            // subDeptAdapter is created further down, before any adapter is
                            // attached, so it already exists by the time a selection can reach
                            // here. The first setSelection(0) further down only fires with position 0.
                            subDeptAdapter.notifyDataSetChanged();
                            // back to the prompt, so a house of the earlier building is not kept
                            subDeptSpinner.setSelection(0);
                            subDeptSpinner.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        // Only the building and house are reset; selectedUserType keeps whatever
                        // was chosen earlier.
                        selectedDeptId = "0";
                        selectedHouseId = "0";
                        subDeptSpinner.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception oo)
                {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        subDeptSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Unlike the other two listeners, the recolouring runs outside the try, so a
                // non-TextView child would throw out of this callback.
                if(parent.getChildAt(0)!=null)
                    ((TextView) parent.getChildAt(0)).setTextColor(0xFF555555);

                try{

                    if(position>0)
                    {
                        // With names ["prompt", "A-101"], position 1 gives "A-101", and the map
                        // returns the "id" stored for it by the building listener.
                        selectedHouseId = subDeptIds.get(subDeptNames.get(position));

                        // The user type spinner's own selection is not reset, so a previously
                        // chosen type stays in selectedUserType.
                        userTypeSpinner.setVisibility(View.VISIBLE);
                    }
                    else {
                        selectedHouseId = "0";
                        userTypeSpinner.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception oo)
                {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Local and rebuilt on every opening; index 0 is the prompt, so names line up with the
        // depts elements shifted by one.
        final ArrayList<String> deptNames = new ArrayList<>();

        deptNames.add(deptHint);

        try
        {
            // An element without "name" ends the loop and keeps the names added so far, so later
            // positions still map to depts elements by the same offset.
            for(int i=0; i < depts.length(); i++)
            {
                deptNames.add(depts.getJSONObject(i).getString("name"));
            }
        }
        catch(Exception oo)
        {

        }

        // userTypeNames is a field reused across dialog openings, so it is cleared to avoid appending
        // to the previous list; deptNames is local and starts empty.
        userTypeNames.clear();

        // Prompt first, matching the position-1 lookup in the user type listener.
        userTypeNames.add(userTypeHint);

        try
        {
            for(int i=0; i < userTypes.length(); i++)
            {
                userTypeNames.add(userTypes.getJSONObject(i).getString("name"));
            }
        }
        catch(Exception oo)
        {

        }

        // The closed spinners use R.layout.spinnerlayout and the open lists use the platform
        // drop-down row.
        ArrayAdapter<String> deptAdapter = new ArrayAdapter<>(this, R.layout.spinnerlayout, deptNames);

        subDeptAdapter = new ArrayAdapter<>(this, R.layout.spinnerlayout, subDeptNames);

        ArrayAdapter<String> userTypeAdapter = new ArrayAdapter<>(this, R.layout.spinnerlayout, userTypeNames);

        deptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        subDeptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        userTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        deptSpinner.setAdapter(deptAdapter);

        subDeptSpinner.setAdapter(subDeptAdapter);

        userTypeSpinner.setAdapter(userTypeAdapter);

        deptSpinner.setSelection(0);
        subDeptSpinner.setSelection(0);

        // Button from R.layout.custom_signup; shown and relabelled UPDATE for this dialog.
        Button proceedBtn = signupDialog.findViewById(R.id.proceedbtn);

        orgNametv.setTypeface(AppUtils.getInstance().getTypeface());

        orgNametv.setText(orgName);

        orgNametv.setVisibility(View.VISIBLE);
        proceedBtn.setVisibility(View.VISIBLE);

        proceedBtn.setTypeface(AppUtils.getInstance().getTypeface());
        proceedBtn.setText("UPDATE");

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user type check runs first, so when nothing is chosen at all the toast
                // appears rather than the missing-values snackbar.
                if(selectedUserType.equals("0"))
                {
                    Toast.makeText(ActivityBlocked.this.getApplicationContext(), "Select user type", Toast.LENGTH_SHORT).show();
                }
                else if(selectedDeptId == "" || selectedHouseId == "" || selectedUserType == "" || selectedDeptId.equals("0") || selectedHouseId.equals("0"))
                {
                    AppUtils.getInstance().showSnackbarWithColor("One or more values are missing !", faceView, getApplicationContext(), R.color.colorAccent);
                }
                else {
                    if (app.core.AppUtils.isNetworkConnected(getApplicationContext())) {
                        Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
                        URL.appendPath("updateuser.php");
                        // Operation "udept" sends the chosen building, house and user type ids
                        // under deptid, houseid and usertype.
                        URL.appendQueryParameter("type", "udept");
                        URL.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);

                        String url = URL.build().toString();

                        try {
                            JSONObject infoJson = new JSONObject();
                            infoJson.put("deptid", selectedDeptId);
                            infoJson.put("houseid", selectedHouseId);
                            infoJson.put("usertype", selectedUserType);
                            infoJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                            infoJson.put("ver", "22154");
                            infoJson.put("devicetype", "android");
                            SharedPreferences settings = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                            infoJson.put("auth", settings.getString("auth", "22154"));

                            AppUtils.getInstance().createProgress(ActivityBlocked.this).show();
                            postUserUpdate(url, infoJson, settings, false);

                        } catch (Exception exx) {
                        }
                    } else {
                        AppUtils.getInstance().showSnackbarWithColor("Connect to internet and refresh", doneButton, getApplicationContext(), R.color.colorAccent);
                    }

                    // Reached whenever all values are set, so the dialog closes even when offline
                    // or when building the body throws; the selections stay in the fields.
                    signupDialog.dismiss();
                }
            }
        });

        signupDialog.show();
    }

    /**
     * Three request codes are handled independently: 2 reads a bitmap from the "data" extra, 203
     * reads a result through CropImage.getActivityResult, and PICK_IMAGE_REQUEST starts cropping on the picked Uri,
     * falling back to the "data" extra if that throws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is tested in its own if, so one call can run more than one branch only
        // if codes coincide, which the three constants here do not.
        super.onActivityResult(requestCode, resultCode, data);

        // Reads a thumbnail Bitmap from the "data" extra, scales it to 160x160, saves it under the
        // md5 name and uploads it as operation "bimg".
        if (requestCode == 2 && data != null && resultCode == RESULT_OK) {
            try
            {
                Bundle extras = data.getExtras();
                // A missing extra gives null, which falls to the "Invalid face image" toast below;
                // a null extras bundle throws into the outer catch and is logged.
                Bitmap thePick = (Bitmap)extras.getParcelable("data");

                if(thePick!=null)
                {

                    Bitmap imageBitmap = app.core.AppUtils.scaleBitmap(thePick, 160,160);

                    // Same file name onCreate loads, so the saved image is shown on the next
                    // visit.
                    String fname = app.core.AppUtils.md5(AppUtils.getInstance().hostMobile);
                    app.core.AppUtils.savePng(getApplicationContext(), imageBitmap, fname);

                    thePick = imageBitmap;

                }

                if(thePick!=null)
                {
                    faceView.setImageBitmap(app.core.AppUtils.roundBitmap(thePick, 100));

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Bitmap.compress ignores the quality value for PNG, which is lossless, so
                    // 100, 99 and 90 in the three branches make no difference to the bytes.
                    thePick.compress(Bitmap.CompressFormat.PNG, 100, bytes);

                    // The PNG bytes go as base64 in "proImg"; if encoding returns null, nothing is
                    // sent, but the image is already shown and saved.
                    String bString = app.core.AppUtils.encodeBase64(bytes.toByteArray());

                    if(bString!=null) try {
                        JSONObject authObj = new JSONObject();
                        authObj.put("imgFlag", "true");
                        authObj.put("proImg", bString);
                        authObj.put("ver", 22154);
                        authObj.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        authObj.put("type", "android");
                        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                        // The "apptype" value defaults to "" here; the fallback branch below uses
                        // "company" instead.
                        if(settings!=null) authObj.put("apptype", settings.getString("apptype",""));

                        Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
                        URL.appendPath("updateuser.php");
                        URL.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
                        URL.appendQueryParameter("type", "bimg");
                        // No progress dialog is shown for image uploads, so the dismiss in
                        // postUserUpdate's callbacks only touches any dialog left from an earlier
                        // post.
                        postUserUpdate(URL.build().toString(), authObj, settings,false);
                    } catch (Exception eee) {
                        new LogWriter(eee.getMessage(),ActivityBlocked.this);
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Invalid face image", Toast.LENGTH_SHORT).show();
                }

            }
            catch(Exception exp)
            {
                new LogWriter(exp.getMessage(),ActivityBlocked.this);
            }
        }

        // Handles the cropper's result. The result is read before resultCode is checked, and on
        // RESULT_OK the cropped file is loaded at full size, shown rounded, saved and uploaded
        // without the 160x160 scaling of the other branches.
        if(requestCode == 203) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode == RESULT_OK) {
                try {
                    Uri resultUri = result.getUri();
                    // Any failure loading the cropped Uri skips the save and upload and is only
                    // logged.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    faceView.setImageBitmap(app.core.AppUtils.roundBitmap(bitmap, 100));
                    String fname = app.core.AppUtils.md5(AppUtils.getInstance().hostMobile);
                    app.core.AppUtils.savePng(getApplicationContext(), bitmap, fname);

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 99, bytes);

                    String bString = app.core.AppUtils.encodeBase64(bytes.toByteArray());

                    if(bString!=null) try {
                        JSONObject authObj = new JSONObject();
                        authObj.put("imgFlag", "true");
                        authObj.put("proImg", bString);
                        authObj.put("ver", "22154");
                        authObj.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        authObj.put("type", "android");
                        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                        authObj.put("apptype", settings.getString("apptype",""));

                        Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
                        URL.appendPath("updateuser.php");
                        URL.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
                        URL.appendQueryParameter("type", "bimg");
                        postUserUpdate(URL.build().toString(), authObj, settings,false);

                    } catch (Exception eee) {
                        new LogWriter(eee.getMessage(),ActivityBlocked.this);
                    }
                }
                catch(Exception e)
                {
                    new LogWriter(e.getMessage(),ActivityBlocked.this);
                }
            }
        }

        // Hands the picked Uri to the cropper with a fixed 1:1 ratio and auto zoom off; its result
        // comes back through the 203 branch above.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {

                final CropImage.ActivityBuilder cropActivity = CropImage.activity(uri);
                cropActivity.setAspectRatio(200, 200);
                cropActivity.setFixAspectRatio(true);
                cropActivity.setAutoZoomEnabled(false);

                cropActivity.start(this);
            } catch (Exception ee) {
                // cropping could not be started, fall back to the returned thumbnail
                try {
                    Bundle extras = data.getExtras();
                    Bitmap thePick = (Bitmap) extras.getParcelable("data");

                    if(thePick!=null)
                    {

                        // The fallback scales to 160x160 like request code 2, but it shows the
                        // image before saving it and stops with a toast if scaling returns null.
                        Bitmap imageBitmap = app.core.AppUtils.scaleBitmap(thePick, 160,160);

                        if(imageBitmap!=null)
                        {
                            faceView.setImageBitmap(app.core.AppUtils.roundBitmap(imageBitmap,100));

                            String fname = app.core.AppUtils.md5(AppUtils.getInstance().hostMobile);
                            app.core.AppUtils.savePng(getApplicationContext(), imageBitmap, fname);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Invalid face image", Toast.LENGTH_SHORT).show();
                            // Ends onActivityResult entirely, so neither the save nor the upload
                            // happens.
                            return;
                        }

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        thePick = imageBitmap;
                        thePick.compress(Bitmap.CompressFormat.PNG, 90, bytes);

                        String bString = app.core.AppUtils.encodeBase64(bytes.toByteArray());

                        if(bString!=null)try {
                            JSONObject authObj = new JSONObject();
                            authObj.put("imgFlag", "true");
                            authObj.put("proImg", bString);
                            authObj.put("type", "android");
                            authObj.put("ver", 22154);
                            authObj.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
                            // The "apptype" value defaults to "company" in this branch.
                            authObj.put("apptype", settings.getString("apptype","company"));
                            Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
                            URL.appendPath("updateuser.php");
                            URL.appendQueryParameter("uid", AppUtils.getInstance().hostMobile);
                            URL.appendQueryParameter("type", "bimg");
                            postUserUpdate(URL.build().toString(), authObj, settings,false);

                        } catch (Exception eee) {
                            new LogWriter(eee.getMessage(),ActivityBlocked.this);

                        }

                    }
                } catch (Exception proc_error) {

                }
            }
        }

    }


    @Override
    public void onResume(){
        // Nothing beyond the superclass; screen content is built once in onCreate.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (signupDialog != null) {
            signupDialog.dismiss();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // Closes the shared progress dialog so it does not stay up after this screen stops.
        dismissProgressDialog();
    }

    /**
     * super.onBackPressed is never called, so the back key never leaves this screen; it only
     * dismisses signupDialog once one has been created.
     */
    @Override
    public void onBackPressed() {
        if (signupDialog != null) {
            signupDialog.dismiss();
            return;
        }
    }

    /**
     * Posts infoJson to url and handles the reply on Volley's main-thread delivery. With
     * statusPull false, success or failure only shows a snackbar; with it true, the response
     * updates the account status row, preferences, stored settings and the static endpoint fields,
     * then shows the server's "text".
     */
    public final void postUserUpdate(final String url, final JSONObject infoJson, final SharedPreferences settings, final boolean statusPull){
        Request<JSONObject> userUpdateRequest;
        // JsonObjectRequest without an explicit method uses POST when the body is non-null, which
        // every caller here passes.
        userUpdateRequest = new JsonObjectRequest(url, infoJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response){
                JSONObject jsReturn = response;
                try {
                    dismissProgressDialog();
                    // A null response only closes the progress dialog; a missing "output" key
                    // throws into the catch at the end, which does the same.
                    if(jsReturn==null) return;
                    String resultOutcome = jsReturn.getString("output");

                    if(resultOutcome.equals("success")) {
                        if (statusPull) {

                            // A blocked result updates account row 1 or inserts the first row,
                            // stores "true" in preferences and shows the server's reason.
                            if (jsReturn.getString("blockstatus").equals("true")) {

                                if (AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("account") > 0)
                                    AppUtils.getInstance().getDatabase(getApplicationContext()).updateAccountStatus(1, "true");
                                else
                                    AppUtils.getInstance().getDatabase(getApplicationContext()).insertAccountStatus("true");

                                app.core.AppUtils.putStringPref(settings, "blockstatus", "true");
                                ((TextView) findViewById(R.id.blockreason)).setText(jsReturn.getString("text"));
                            } else {
                                // An unblocked result updates the row only if one exists and
                                // clears isBlocked; this screen stays open, since nothing here
                                // navigates away.
                                if (AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("account") > 0) {
                                    AppUtils.getInstance().getDatabase(getApplicationContext()).updateAccountStatus(1, "false");
                                }

                                app.core.AppUtils.putStringPref(settings, "blockstatus", "false");
                                AppUtils.getInstance().isBlocked = false;
                            }

                            // A missing "ip", "port", "dns", "urltype" or "key" aborts before
                            // anything is stored; a missing "acid" aborts after "auth" has already
                            // been saved.
                            try {

                                String serverip = jsReturn.getString("ip");
                                String port = jsReturn.getString("port");
                                String dns = jsReturn.getString("dns");
                                String urlType = jsReturn.getString("urltype");

                                String auth = jsReturn.getString("key");

                                app.core.AppUtils.putStringPref(settings, "auth", auth);

                                String acid = jsReturn.getString("acid");

                                // With no settings row yet, a fresh JSON record is inserted that
                                // holds fixed defaults plus the server fields, stamped with the
                                // current time in milliseconds.
                                if (AppUtils.getInstance().getDatabase(getApplicationContext()).countRows("settings") == 0) {
                                    try {
                                        JSONObject jsonObjectSettings = new JSONObject();
                                        jsonObjectSettings.put("isbg", "false");
                                        jsonObjectSettings.put("utype", "normal");
                                        jsonObjectSettings.put("isVsync", "false");
                                        jsonObjectSettings.put("ip", serverip);
                                        jsonObjectSettings.put("port", port);
                                        jsonObjectSettings.put("dns", dns);
                                        jsonObjectSettings.put("urltype", urlType);

                                        AppUtils.getInstance().getDatabase(getApplicationContext())
                                                .insertSetting(jsonObjectSettings.toString(), "" + System.currentTimeMillis());

                                        app.core.AppUtils.serverIp = serverip;

                                        // A non-numeric port throws into the empty catch after the
                                        // row is inserted and serverIp is set, leaving scheme and
                                        // host at their old values.
                                        app.core.AppUtils.port = Integer.valueOf(port);
                                        app.core.AppUtils.scheme = urlType;
                                        app.core.AppUtils.host = dns;
                                    } catch (Exception exp) {

                                    }
                                } else {
                                    //update
                                    Cursor settingsCursor = AppUtils.getInstance().getDatabase(getApplicationContext()).queryTableDescending("settings");

                                    // The newest row is read and only the four endpoint keys are
                                    // replaced, so any other keys it holds are kept; the result is
                                    // written to the row whose id is "1".
                                    if (settingsCursor.moveToFirst()) {
                                        String settingsString = settingsCursor.getString(settingsCursor.getColumnIndex("setting"));
                                        JSONObject jsonObjectSettings = new JSONObject(settingsString);

                                        jsonObjectSettings.put("ip", serverip);
                                        jsonObjectSettings.put("port", port);

                                        jsonObjectSettings.put("dns", dns);
                                        jsonObjectSettings.put("urltype", urlType);

                                        AppUtils.getInstance().getDatabase(getApplicationContext())
                                                .updateRecord("settings", "1", "id", "setting", jsonObjectSettings.toString());

                                        app.core.AppUtils.serverIp = serverip;
                                        // Here a non-numeric port jumps to the outer catch,
                                        // skipping the cursor close, the preference writes and the
                                        // reason text below.
                                        app.core.AppUtils.port = Integer.valueOf(port);
                                        app.core.AppUtils.scheme = urlType;
                                        app.core.AppUtils.host = dns;

                                    }
                                    settingsCursor.close();
                                }

                                try {
                                    // Preferences mirror the server endpoint; "acid" stored here
                                    // is what the house-details link in onCreate reads.
                                    app.core.AppUtils.putStringPref(settings, "SERVER_IP", serverip);
                                    app.core.AppUtils.putStringPref(settings, "SERVER_PORT", port);
                                    app.core.AppUtils.putStringPref(settings, "SERVER_DNS", dns);
                                    app.core.AppUtils.putStringPref(settings, "urlSchme", urlType);
                                    app.core.AppUtils.putStringPref(settings, "acid", acid);
                                } catch (Exception exx) {

                                }

                                ((TextView) findViewById(R.id.blockreason)).setText(jsReturn.getString("text"));

                            } catch (Exception ee) {

                            }
                        } else {
                            // Used by the name, signup and image updates; it is anchored to
                            // doneButton even when that button is hidden.
                            AppUtils.getInstance().showSnackbarWithColor("Update success", doneButton, getApplicationContext(), R.color.colorPrimary);
                        }
                    }
                    else
                    {
                        // On failure a status pull shows the server's "text" as the block reason;
                        // other operations show a generic error snackbar.
                        if (statusPull) {
                            ((TextView) findViewById(R.id.blockreason)).setText(jsReturn.getString("text"));
                        }
                        else
                        {
                            AppUtils.getInstance().showSnackbarWithColor("Error in update !", doneButton, getApplicationContext(), R.color.colorAccent);
                        }
                    }

                } catch (Exception err){
                    dismissProgressDialog();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors only close the progress dialog, with no message to the
                // user.
                dismissProgressDialog();
            }
        });

        // No response caching, so each refresh reaches the server; retryServerErrors makes Volley
        // retry 5xx responses under its retry policy.
        userUpdateRequest.setShouldCache(false);
        userUpdateRequest.setShouldRetryServerErrors(true);

        // Queued on the shared queue held by the VolleyManager singleton.
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(userUpdateRequest);
    }


    /**
     * Asks checkacid.php for the account's organisation data and, on "success", opens the signup
     * dialog with it; a null acid returns at once.
     */
    public final void fetchAccount(final String acid){
        if(acid==null) return;

        Uri.Builder URL = app.core.AppUtils.baseUriBuilder();
        URL.appendPath("checkacid.php");
        URL.appendQueryParameter("cid", acid);
        URL.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));

        // Sent as a POST with an empty body; acid and the device id travel only as the query
        // parameters cid and uuid.
        HttpJsonClient httpJsonClient = new HttpJsonClient(URL.build().toString(), "", "POST", 10000, getApplicationContext());
        httpJsonClient.send(new ResultCallback() {
            @Override
            public void onSuccess(String jsonResponse) {

                // A null response, a result other than "success" or a parse error does nothing
                // visible.
                if(jsonResponse!=null)
                {
                    try
                    {
                        final JSONObject jsonObject = new JSONObject(jsonResponse);
                        String result = jsonObject.getString("result");
                        if(result.equals("success"))
                        {
                            final String name = jsonObject.getString("name");
                            // Posted to runOnUiThread so the dialog is built on the main thread
                            // whichever thread calls onSuccess.
                            runOnUiThread(new Runnable()
                            {
                                public void run() {

                                    try
                                    {
                                        // fetchAccount passes buildings, houses and usertypes in
                                        // that order, so inside showSignupDialog "depts" holds
                                        // buildings, "subDepts" holds houses and "userTypes" holds
                                        // user types.
                                        showSignupDialog(name,jsonObject.getJSONArray("buildings"), jsonObject.getJSONArray("houses"), jsonObject.getJSONArray("usertypes"), jsonObject.getString("spinner_1"), jsonObject.getString("spinner_2"), jsonObject.getString("spinner_3"));
                                    }
                                    catch (Exception ee)
                                    {
                                    }
                                }
                            });
                        }
                    } catch(Exception ee)
                    {
                    }
                }
            }

            @Override
            public void onFailure(String message) {
            }
        });

    }

    /**
     * Request code passed to requestPermissions by checkStoragePermission.
     */
    private final static int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 8989;

    /**
     * Returns true when the permission is granted or the device is below API 23. Otherwise it
     * raises the system request and returns false; for example, on API 30 without the grant it
     * prompts and returns false.
     */
    public final boolean checkStoragePermission(){

        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            hasPermission = false;
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

        }
        return hasPermission;
    }

}
