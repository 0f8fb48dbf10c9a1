/*
 * Lists, adds and edits the user's registered members or vehicles, with the kind chosen by the
 * "type" intent extra. onCreate sets up the form and spinner for that kind. onResume posts a
 * "getlist" request to thingsadd.php and hands the activity to a MemberSyncCallback. The add
 * button posts a new entry and, on success, stores it in the local user_things table and rebuilds
 * the list. refreshList turns the matching user_things rows into ListEntry cards for a
 * CardAdapter. showActionDialog sends remove or block requests, or for vehicles starts the pick,
 * crop and upload chain that ends in uploadPhoto.
 */
package wyse.cis.visi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImage;

import app.core.AppDatabase;
import app.core.ConfirmActionCallback;
import app.core.HttpJsonClient;
import app.core.MemberSyncCallback;
import app.core.ResultCallback;
import app.adapter.CardAdapter;
import app.core.ui.AppUtils;
import app.core.ui.ListEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Fields are public because the static helpers (refreshList, pickImage, showToastFor and others)
 * take an AddMembers reference and work on its views and state from outside an instance method.
 */
public class AddMembers extends AppCompatActivity{

    /**
     * Shown only when the table has rows but none match widgetType; it then reads "No  <type>
     * registered".
     */
    public TextView infoText;
    /**
     * Holds the CardAdapter built by refreshList. It is also the anchor view for the no-network
     * snackbar.
     */
    public RecyclerView bottomList;

    public TextView titleText,subtitleText;
    public ImageButton contactButton;
    public EditText phoneInput,nameInput;
    public Spinner typeSpinner;
    public Button addNowButton;

    /**
     * Spinner labels for the current widgetType. Index 0 is always a prompt label, which is why
     * the add button needs a selected position above 0.
     */
    public ArrayList<String> typeOptions = new ArrayList<String>();
    /**
     * selectedType is set by the spinner listener. widgetType comes from the "type" intent extra.
     * Only "member" and "vehicle" get a spinner adapter and input setup in onCreate.
     */
    public String selectedType = "",widgetType;

    /**
     * Rebuilt from scratch on each refreshList call and handed to a new CardAdapter.
     */
    public ArrayList<ListEntry> items = new ArrayList<>();
    /**
     * IMG_RESULT tags the gallery pick and PICK_CONTACT tags the contact pick. Both are matched in
     * onActivityResult next to the crop result code 203.
     */
    public int IMG_RESULT = 444,PICK_CONTACT=1212;
    /**
     * JSON of the vehicle chosen in the action dialog. It is kept between pickImage and
     * uploadPhoto so the upload can send it as "vhdata". It is set back to null when the upload
     * succeeds or fails.
     */
    public String vehicleData;

    /**
     * Takes a View so it can serve as a click handler. It animates the tapped view and then starts
     * the contact flow, which may first ask for READ_CONTACTS.
     */
    public void onContactPick(View view){

        AppUtils.getInstance().fadeInOut(view);
        pickContact();
    }

	/**
	 * Stores data on the activity before the picker starts, because the image returns through
	 * onActivityResult and the crop step long after this call ends.
	 */
	public static void pickImage(AddMembers activity, String data){

        activity.vehicleData = data;
        Intent intent = new Intent(  Intent.ACTION_PICK );
        intent.setAction(Intent.ACTION_GET_CONTENT);

        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, activity.IMG_RESULT);

    }
	
	
	/**
	 * A result other than RESULT_OK returns at once, so cancelled picks and crops change nothing.
	 * The three requestCode checks are separate ifs. A gallery pick (IMG_RESULT) starts the crop,
	 * whose result returns under 203 and is then uploaded.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != RESULT_OK)
        {
            return;
        }
        if(requestCode ==PICK_CONTACT){

            // A null result URI, an empty cursor or a missing column throws here. The catch
            // then shows the exception message as a toast, and the cursor is closed either way.
            try (Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null))
            {
                cursor.moveToFirst();
                int  phoneIndex =cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                String num= cursor.getString(phoneIndex);
                String name = cursor.getString(nameIndex);

                if((nameInput!=null)&&(phoneInput!=null)){

                    nameInput.setText(name);
                    if(num!=null){

                        // Strips everything but digits, so "+12 34567-89012" becomes
                        // "123456789012". That is 12 digits, so the check below keeps
                        // "3456789012".
                        num = num.replaceAll( "[^0-9]", "");

                        // drop a leading country or trunk prefix to keep the local number
                        if(num.length()==12){

                            // Removing two digits leaves 10, so the 11-digit check below cannot
                            // fire on the same number.
                            num = num.substring(2);
                        }
                        // Reached with 11 digits only when the stripped number was 11 long, as in
                        // "01234567890", which becomes "1234567890". Any other length is put in
                        // the field unchanged.
                        if(num.length()==11){

                            num = num.substring(1);
                        }

                        phoneInput.setText(num);
                    }
                }

            }
            catch (Exception e){
                showToast(e.getMessage());
            }
        }

        if(requestCode == 203){

            // Reads the crop library's result from the returned intent. The early return above
            // means resultCode is already RESULT_OK here.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                try{

                    Uri resultUri = result.getUri();
                    // Loads the cropped file as a full bitmap. A failure here, or in uploadPhoto,
                    // is swallowed and nothing is shown.
                    Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);

                    if(bitmap != null){

                        uploadPhoto(bitmap);
                    }

                }
                catch (Exception ec){
                }
            }
        }

        if(requestCode==IMG_RESULT){

            // Without the result intent there is no URI to crop and no extras to fall back on.
            if (data == null) {
                return;
            }

            Uri URI = data.getData();

            try{

                // The 400:600 ratio is only the starting frame, since setFixAspectRatio(false)
                // lets the user change it.
                CropImage.ActivityBuilder cropImage = CropImage.activity(URI);
                cropImage.setAspectRatio(400, 600);

                cropImage.setFixAspectRatio(false);
                cropImage.setAutoZoomEnabled(false);

                cropImage.start(this);
            }
            catch (Exception e){

                // Used only when the cropper cannot start. It takes a bitmap from the "data"
                // extra, scales it to 400x600 and uploads it without cropping.
                Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");

                if (photo != null) {

                    photo = app.core.AppUtils.scaleBitmap(photo, 400, 600);
                    uploadPhoto(photo);
                }
            }
        }
    }

    /**
     * Refreshes from the server on every resume while online. The progress dialog shown here is
     * closed by the later showToast or refreshListUi calls. If building the request throws, the
     * local list is shown instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(app.core.AppUtils.isNetworkConnected(getApplicationContext())){

            if(AppUtils.getInstance().getProgressDialog()!=null){
                AppUtils.getInstance().getProgressDialog().setMessage("Getting details...");
                AppUtils.getInstance().getProgressDialog().show();
            }
            try{

                Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                builder.appendPath("thingsadd.php");

                final String url = builder.build().toString();

                // The user's id is the USER_MOBILE setting, or an empty string if it was never
                // stored.
                String selfid =  getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getString("USER_MOBILE","");

                JSONObject requestJson = new JSONObject();

                requestJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                requestJson.put("type", "getlist");
                requestJson.put("uid", selfid);

                HttpJsonClient httpJsonClient = new HttpJsonClient(url, requestJson.toString(), "POST",8000,getApplicationContext());
                httpJsonClient.send(new MemberSyncCallback(this));

            }
            catch(Exception ep){

                refreshListUi();
            }

        }
        else{

            // Offline, no request is made and the list is not rebuilt on this resume.
            AppUtils.getInstance().showSnackbarWithColor("No network connectivity !", bottomList, getApplicationContext(), R.color.colorAccent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread policy for the whole thread, so work such as the database reads that
        // refreshList does on the UI thread raises no StrictMode penalty.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        try{

            // requestWindowFeature must come before setContentView below. The catch around this
            // block keeps a failure in window setup from stopping the rest of onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // These flags let the screen show over the lock screen and stay on. The next two lines
            // add flags already set here.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            Window window = getWindow();

            // Clearing translucency and drawing the bar background are both needed for
            // setStatusBarColor to take effect. Each step is gated on the API level that
            // introduced it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(ContextCompat.getColor(AddMembers.this,R.color.colorPrimaryDark));
            }

        }
        catch (Exception e){}

        setContentView(R.layout.activity_addmore);
        // Creates the shared progress dialog for this activity before any request can show it.
        AppUtils.getInstance().createProgress(this);

        bottomList = (RecyclerView)findViewById(R.id.bottomlist);
        bottomList.setHasFixedSize(true);
        bottomList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		
        infoText = (TextView)findViewById(R.id.infotext);
        infoText.setTypeface(AppUtils.getInstance().getTypeface());

        // infoText stays hidden until refreshList finds no matching rows. The contact button stays
        // invisible unless the member setup below shows it.
        infoText.setVisibility(View.GONE);
        typeSpinner = (Spinner)findViewById(R.id.typesel);
        typeSpinner.setVisibility(View.VISIBLE);

        contactButton = (ImageButton) findViewById(R.id.contactbtn);
        contactButton.setVisibility(View.INVISIBLE);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Child 0 is the view the spinner shows as the current choice. It is recoloured
                // grey on every selection.
                if (parent.getChildAt(0) != null) {
                    ((TextView) parent.getChildAt(0)).setTextColor(0xFF555555);
                }

                // Position 0 also stores its prompt label, but the add handler refuses that
                // position, so the label is never sent.
                selectedType = typeOptions.get(typeSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        addNowButton = (Button)findViewById(R.id.addnowbtn);
        addNowButton.setTypeface(AppUtils.getInstance().getTypeface());

        Button bckbtn = (Button) findViewById(R.id.backbtn);

        bckbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.getInstance().fadeInOut(v);
                finish();
            }
        });

        addNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.getInstance().fadeInOut(v);

                // When no adapter is set, as for a widgetType other than member or vehicle, the
                // spinner reports no selection. That also lands in the "Select ... type" branch.
                if(typeSpinner.getSelectedItemPosition()>0){

                    try{

                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE);
                        String uid = prefs.getString("USER_MOBILE","");

                        // This JSON is both sent and stored locally. refreshList later reads
                        // text1, text2, type, img, widgettype and isvalid from it.
                        final JSONObject post = new JSONObject();
                        post.put("text1", nameInput.getText().toString());
                        String number = phoneInput.getText().toString();

                        if(widgetType.equals("vehicle")){


                            // Vehicle numbers lose spaces and dashes, so "MH 12-MA 5555" is sent
                            // as "MH12MA5555". Member numbers are already digits because of their
                            // key listener.
                            number = number.replaceAll( "[^A-Za-z0-9]", "");
                        }

                        post.put("text2",number);
                        post.put("type",selectedType);
                        post.put("img", "");
                        post.put("widgettype",widgetType);
                        // The key is the md5 of the current millisecond count with the uid
                        // appended as a string, so two adds by the same user differ in the time
                        // part.
                        post.put("key",AppUtils.getInstance().md5(System.currentTimeMillis()+uid));
                        // New entries start valid, so a new member card shows the BLOCK label.
                        post.put("isvalid", "true");

                        Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                        builder.appendPath("thingsadd.php");

                        final String url = builder.build().toString();

                        JSONObject requestJson = new JSONObject();

                        requestJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
                        requestJson.put("type", widgetType);
                        requestJson.put("uid", uid);
                        // The entry goes as a string inside the outer request, not as a nested
                        // JSON object.
                        requestJson.put("data",post.toString());

                        if(AppUtils.getInstance().getProgressDialog()!=null){

                            AppUtils.getInstance().getProgressDialog().show();
                        }
                        HttpJsonClient httpJsonClient = new HttpJsonClient(url, requestJson.toString(), "POST",8000,getApplicationContext());

                        httpJsonClient.send(new ResultCallback() {
                            @Override
                            public void onSuccess(String result) {

                                try{

                                    JSONObject dat = new JSONObject(result);
                                    // A reply missing "result", "msg" or "key" throws into the
                                    // catch below and shows "Error in request !" instead of the
                                    // server message.
                                    if(dat.getString("result").equals("success")){

                                        final String msg = dat.getString("msg");
                                        final String rkey = dat.getString("key");

                                        // The local row is written only after the server accepts.
                                        // The server's key is saved with the same JSON that was
                                        // posted.
                                        AppUtils.getInstance().getDatabase(getApplicationContext()).insertUserThing(post.toString(),widgetType,System.currentTimeMillis()+"",rkey);

                                        // The form reset and the list rebuild touch views, so they
                                        // are posted to the UI thread. The toast helpers do their
                                        // own posting.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                phoneInput.setText("");
                                                nameInput.setText("");
                                                // Going back to the prompt position means the next
                                                // add needs a fresh type choice.
                                                typeSpinner.setSelection(0);

                                                showToast(msg);
                                                refreshList(AddMembers.this);
                                            }
                                        });

                                    }
                                    else{
                                        showToastFor(AddMembers.this,dat.getString("msg"));
                                    }

                                }
                                catch (Exception e){

                                    showToastFor(AddMembers.this,"Error in request !");
                                }
                            }

                            @Override
                            public void onFailure(String error) {

                                showToastFor(AddMembers.this,error);
                            }
                        });

                    }
                    catch (Exception e){

                        showToast("Error in request !");
                    }
                }
                else{

                    showToast("Select "+widgetType+" type");
                }
            }
        });

        titleText = (TextView) findViewById(R.id.textView);
        titleText.setTypeface(AppUtils.getInstance().getTypeface());

        subtitleText = (TextView) findViewById(R.id.textView2);
        subtitleText.setTypeface(AppUtils.getInstance().getTypeface());

        phoneInput = (EditText) findViewById(R.id.phone);
        phoneInput.setTypeface(AppUtils.getInstance().getTypeface());

        nameInput = (EditText) findViewById(R.id.name);
        nameInput.setTypeface(AppUtils.getInstance().getTypeface());

        if(getIntent()!=null){

            // Without a "type" extra, widgetType stays null and the switch below sets nothing up.
            widgetType = getIntent().getStringExtra("type");

            String viewaction = getIntent().getStringExtra("viewAction");
            if(viewaction!=null){

                // View mode hides the input part. refreshList shows it again when the list turns
                // out empty.
                if(viewaction.equals("view")){

                    View upperpart = findViewById(R.id.upperpart_1);
                    upperpart.setVisibility(View.GONE);
                }
            }
        }

        if(widgetType!=null){

            switch (widgetType){

                case "member":{

                    //members
                    typeOptions.clear();
                    typeOptions.add("MEMBER TYPE");
                    typeOptions.add("FAMILY");
                    typeOptions.add("TENANT");
                    typeOptions.add("HOUSEKEEPING");

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, typeOptions);
                    typeSpinner.setAdapter(adapter);
                    typeSpinner.setSelection(0);

                    // Member numbers allow at most ten characters, and the key listener accepts
                    // only digits. The contact path trims picked numbers toward that length.
                    phoneInput.setFilters(new InputFilter[] { new InputFilter.AllCaps(),new InputFilter.LengthFilter(10)});
                    phoneInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT);

                    contactButton.setVisibility(View.VISIBLE);
                    break;
                }
                case "vehicle":{

                    titleText.setText("VEHICLE NUMBER");
                    phoneInput.setHint("e.g MH12MA5555");
                    // Vehicle numbers are only upper-cased as typed, with no length limit. The add
                    // handler strips non-alphanumerics before sending.
                    phoneInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                    subtitleText.setVisibility(View.GONE);
                    nameInput.setVisibility(View.GONE);

                    typeOptions.clear();
                    typeOptions.add("SELECT VEHICLE TYPE");
                    typeOptions.add("TWO WHEEL");
                    typeOptions.add("THREE WHEEL");
                    typeOptions.add("FOUR WHEEL");

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, typeOptions);
                    typeSpinner.setAdapter(adapter);
                    typeSpinner.setSelection(0);

                    // Contact import applies only to members.
                    contactButton.setVisibility(View.INVISIBLE);
                    break;
                }
                default: {}
            }
        }
    }

    /**
     * Must run on the UI thread because it sets views. refreshListUi posts it there. It reads only
     * rows whose "type" column equals widgetType. There are three outcomes: cards shown, no
     * matching rows (form and message shown), or an empty table (form shown, no message).
     */
    public static void refreshList(AddMembers activityRef){

        activityRef.items.clear();

        if(AppUtils.getInstance().getDatabase(activityRef.getApplicationContext()).countRows("user_things")>0){

            Cursor cursor = AppUtils.getInstance().getDatabase(activityRef.getApplicationContext()).queryTableDescending("user_things");
            while (cursor.moveToNext()) {

                // Rows with null data are skipped without touching the rest of the loop.
                String data = cursor.getString(cursor.getColumnIndex("data"));

                if(data!=null){

                    try{

                        // A row with a missing column or malformed JSON throws into the per-row
                        // catch below, so only that row is dropped.
                        String wtype = cursor.getString(cursor.getColumnIndex("type"));

                        if(wtype.equals(activityRef.widgetType)){

                            JSONObject jsonObj = new JSONObject(data);
                            String cardHtml = "";

                            // The bold line is the name when there is one, else the number. A
                            // vehicle row with text1 "", text2 "MH12MA5555" and type "TWO WHEEL"
                            // gives "<strong>MH12MA5555</strong><br/><small>TWO WHEEL</small>".
                            if(!jsonObj.getString("text1").equals("")){
                                cardHtml = "<strong>"+jsonObj.getString("text1") + "</strong><br/><small>" + jsonObj.getString("type")+"</small>";
                            }
                            else{
                                cardHtml = "<strong>"+jsonObj.getString("text2") + "</strong><br/><small>" + jsonObj.getString("type")+"</small>";
                            }

                            ListEntry entry = new ListEntry("",2,cardHtml,true,true,true,"","");

                            // The label follows widgettype inside the JSON. A valid member gets
                            // BLOCK in red, a blocked member gets UNBLOCK, and anything else gets
                            // UPDATE.
                            if(jsonObj.getString("widgettype").equals("member")){

                                if(jsonObj.getString("isvalid").equals("true")){

                                    entry.label = "BLOCK";
                                    entry.colorValue = ContextCompat.getColor(activityRef, R.color.bpDarker_red);
                                }
                                else{

                                    entry.label = "UNBLOCK";
                                }
                            }
                            else{

                                entry.label = "UPDATE";
                            }
                            // The row's keyv value is what this card carries as its value.
                            entry.value = cursor.getString(cursor.getColumnIndex("keyv"));

                            if(activityRef.widgetType.equals("vehicle")){

                                // Only TWO WHEEL gets the motorbike icon. THREE WHEEL and any
                                // other type fall to the car icon.
                                switch (jsonObj.getString("type")) {

                                    case "TWO WHEEL": {

                                        entry.iconRes = R.drawable.ic_motorbike;
                                        break;
                                    }
                                    case "FOUR WHEEL": {

                                        entry.iconRes = R.drawable.ic_car;
                                        break;
                                    }
                                    default: {

                                        entry.iconRes = R.drawable.ic_car;
                                        break;
                                    }
                                }
                            }

                            if(activityRef.widgetType.equals("member")){

                                if(jsonObj.getString("type").equalsIgnoreCase("family")){

                                    entry.iconRes = R.drawable.ic_date;
                                    entry.setImage(jsonObj.getString("img"));
                                }
                            }

                            // This check is case-insensitive and not limited to members, and it
                            // runs after the member block. It can replace an icon or image set
                            // above.
                            if((jsonObj.getString("type").equalsIgnoreCase("tenant"))||(jsonObj.getString("type").equalsIgnoreCase("housekeeping"))){

                                entry.iconRes = R.drawable.ic_face_new;
                                entry.setImage(jsonObj.getString("img"));
                            }

                            activityRef.items.add(entry);
                        }
                    }
                    catch (Exception e){}
                }
            }
            // Reached only when countRows is above zero. The cursor is closed after the loop,
            // whatever each row did.
            cursor.close();

            if(activityRef.items.size()>0){

                // Each refresh builds a new adapter over the same items list, with a
                // ConfirmActionCallback bound to this activity.
                CardAdapter adapter = new CardAdapter(activityRef.items,activityRef.getApplicationContext(),new ConfirmActionCallback(activityRef));
                activityRef.bottomList.setAdapter(adapter);
                activityRef.bottomList.setVisibility(View.VISIBLE);

                adapter.notifyDataSetChanged();
                activityRef.infoText.setVisibility(View.GONE);
                // Returning here skips the hide at the end of the method, which is reached only in
                // the two empty cases.
                return;
            }
            else{

                View upperpart = activityRef.findViewById(R.id.upperpart_1);
                upperpart.setVisibility(View.VISIBLE);

                // The double space in the message is kept as written.
                activityRef.infoText.setText("No  "+activityRef.widgetType + " registered");
                activityRef.infoText.setVisibility(View.VISIBLE);
            }
        }
        else{

            // With an empty table the form is shown again but infoText stays as it was.
            View upperpart = activityRef.findViewById(R.id.upperpart_1);
            upperpart.setVisibility(View.VISIBLE);
        }
        activityRef.bottomList.setVisibility(View.INVISIBLE);
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 and Base64-encodes the bytes. It posts them with
     * the stored vehicleData. The progress dialog shown at the start is closed by showToast on
     * reply, or cancelled directly when encoding gives null.
     */
    public final void uploadPhoto(Bitmap photo){

        if(AppUtils.getInstance().getProgressDialog()!=null){

            AppUtils.getInstance().getProgressDialog().show();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        String encodedImage = app.core.AppUtils.encodeBase64(baos.toByteArray());

        if(photo.isRecycled()){

            photo.recycle();
        }

        if(encodedImage!=null){

            try{

                JSONObject post = new JSONObject();
                post.put("imgdata", encodedImage);
                post.put("os", Build.VERSION.SDK_INT);
                post.put("ostype", "android");
                post.put("type", "img");
                post.put("vhdata",vehicleData);
                post.put("ver",22154);

                // The uid here comes from AppUtils' hostMobile field, not from the USER_MOBILE
                // setting the other requests read.
                post.put("uid",  AppUtils.getInstance().hostMobile);
                post.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));

                final String req = post.toString();
                Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
                builder.appendPath("thingsadd.php");

                final String url = builder.build().toString();

                HttpJsonClient httpJsonClient = new HttpJsonClient(url, req, "POST",8000,getApplicationContext());
                httpJsonClient.send(new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {

                        try{

                            // Cleared before parsing, so a reply that cannot be parsed still
                            // clears the pending vehicle.
                            vehicleData = null;
                            JSONObject jsonObj = new JSONObject(result);
                            showToast(jsonObj.getString("msg"));

                        }
                        catch (Exception e){}
                    }

                    @Override
                    public void onFailure(String error) {

                        vehicleData = null;
                        showToast(error);
                    }
                });

            }
            catch (Exception e){

                showToast("Error in photo upload, try restarting app.");
            }
        }
        else{

            if(AppUtils.getInstance().getProgressDialog()!=null){

                AppUtils.getInstance().getProgressDialog().cancel();
            }
        }
    }

    /**
     * Static route into the instance method for callers holding only an AddMembers reference.
     */
    public static void showActionDialogFor(AddMembers activityRef, String syncId, JSONObject selectedItem, String wtype, AppDatabase appDatabaseRef, String title, String positiveLabel, String negativeLabel, String message) {

        activityRef.showActionDialog(syncId,selectedItem,wtype,appDatabaseRef, title, positiveLabel, negativeLabel, message);
    }

    /**
     * The positive button removes a member, or starts a photo upload for a vehicle. The negative
     * button toggles the block state for a member, or removes a vehicle. requestJson is built once per
     * dialog, and the member negative branch overwrites its type with "block" before sending.
     */
    public final void showActionDialog(final String syncId, final JSONObject selectedItem, final String wtype, final AppDatabase appDatabaseRef, String title, String positiveLabel, String negativeLabel, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        Uri.Builder uriBuilder = app.core.AppUtils.baseUriBuilder();
        uriBuilder.appendPath("thingsadd.php");

        final String url = uriBuilder.build().toString();
        // Shared by both button listeners. It starts as a "remove" request carrying the selected
        // item's JSON.
        final JSONObject requestJson = new JSONObject();

        try{

            String selfid =  getApplicationContext().getSharedPreferences("settings", MODE_PRIVATE).getString("USER_MOBILE","");

            requestJson.put("uuid", AppUtils.getInstance().getAndroidId(getApplicationContext()));
            requestJson.put("type", "remove");
            requestJson.put("uid", selfid);
            requestJson.put("data", selectedItem.toString());

            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // For members the local row is deleted only after the server reports success.
                    // The list refreshes only if that delete returns true.
                    if(wtype.equals("member")){

                        HttpJsonClient httpJsonClient = new HttpJsonClient(url, requestJson.toString(), "POST",8000,getApplicationContext());

                        httpJsonClient.send(new ResultCallback() {
                            @Override
                            public void onSuccess(String result) {

                                try{
                                    JSONObject dat = new JSONObject(result);
                                    String msg = dat.getString("msg");

                                    if(dat.getString("result").equals("success")){

                                        if(appDatabaseRef.deleteUserThing(syncId)){

                                            showToastFor(AddMembers.this,msg);
                                            refreshListUi();
                                        }
                                    }
                                    else{

                                        showToastFor(AddMembers.this,msg);
                                    }

                                }
                                catch (Exception e){}
                            }
                            @Override
                            public void onFailure(String error) {

                                showToastFor(AddMembers.this,error);
                            }
                        });
                    }
                    // Without storage permission the request goes out with code 8989 and the pick
                    // is abandoned. onRequestPermissionsResult handles only 4443, so the user must
                    // press the button again after granting.
                    if(wtype.equals("vehicle")){

                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

                            if (ContextCompat.checkSelfPermission(AddMembers.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},8989);
                                return;
                            }
                        }
                        // The selected vehicle's JSON rides along so uploadPhoto can send it as
                        // "vhdata".
                        pickImage(AddMembers.this,selectedItem.toString());
                    }
                }
            });


            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(wtype.equals("member")){

                        try{
                            requestJson.put("type", "block");
                        }
                        catch (Exception e){}

                        HttpJsonClient httpJsonClient = new HttpJsonClient(url, requestJson.toString(), "POST",8000,getApplicationContext());

                        httpJsonClient.send(new ResultCallback() {
                            @Override
                            public void onSuccess(String result) {

                                try{

                                    JSONObject resultJson = new JSONObject(result);
                                    final String msg = resultJson.getString("msg");

                                    if(resultJson.getString("result").equals("success")){

                                        // The server returns the new isvalid value. Saving it back
                                        // into the row's data flips the card between BLOCK and
                                        // UNBLOCK on the next refresh.
                                        selectedItem.put("isvalid",resultJson.getString("isvalid"));

                                        // Passes the table, syncId and the keyv and data column
                                        // names with the updated JSON. A count of zero means no
                                        // toast and no refresh.
                                        if(appDatabaseRef.updateRecord("user_things",syncId,"keyv","data",selectedItem.toString())>0){

                                            showToastFor(AddMembers.this,msg);
                                            refreshListUi();
                                        }
                                    }
                                    else{

                                        showToastFor(AddMembers.this,msg);
                                    }

                                }
                                catch (Exception e){}
                            }
                            @Override
                            public void onFailure(String error) {

                                showToastFor(AddMembers.this,error);
                            }
                        });
                    }
                    if(wtype.equals("vehicle")){

                        // For vehicles this sends requestJson unchanged, with type "remove", so the
                        // negative button deletes the vehicle both remotely and locally.
                        HttpJsonClient httpJsonClient = new HttpJsonClient(url, requestJson.toString(), "POST",8000,getApplicationContext());

                        httpJsonClient.send(new ResultCallback() {
                            @Override
                            public void onSuccess(String result) {

                                try{

                                    JSONObject resultJson = new JSONObject(result);
                                    final String msg = resultJson.getString("msg");

                                    if(resultJson.getString("result").equals("success")){

                                        if(appDatabaseRef.deleteUserThing(syncId)){

                                            showToastFor(AddMembers.this,msg);
                                            refreshListUi();
                                        }
                                    }
                                    else{

                                        showToastFor(AddMembers.this,msg);
                                    }

                                }
                                catch (Exception e){

                                    // Only this callback reports a parse failure. The member
                                    // callbacks above ignore it.
                                    showToastFor(AddMembers.this,"Error in request, try again !");
                                }
                            }
                            @Override
                            public void onFailure(String error) {

                                showToastFor(AddMembers.this,error);
                            }
                        });
                    }
                }
            });
        }
        catch (Exception e){}

        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN){

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
        // Buttons exist only after show(), so the positive button is recoloured after the dialog
        // is displayed. The null check covers a dialog with no positive label.
        builder.setIcon(R.drawable.ic_launcher);
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.dicon);
        alert.show();

        if(alert.getButton(DialogInterface.BUTTON_POSITIVE)!=null){

            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Static route to refreshListUi, so callers holding only an AddMembers reference can rebuild
     * the list on the UI thread.
     */
    public static void reloadItems(AddMembers activityRef){

        activityRef.refreshListUi();
    }

    /**
     * Static route so anonymous callbacks and other classes can raise a toast on this activity.
     */
    public static void showToastFor(AddMembers activityRef, String msg){

        activityRef.showToast(msg);
    }

    /**
     * Safe to call from any thread because it posts to the UI thread. Every toast also cancels the
     * progress dialog, which ends the busy state of each request that reports back through here.
     */
    public final void showToast(final String message){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if(AppUtils.getInstance().getProgressDialog()!=null){

                    AppUtils.getInstance().getProgressDialog().cancel();
                }
            }
        });
    }

    /**
     * Cancels the progress dialog and rebuilds the list on the UI thread. It is used after server
     * replies and when the resume request cannot be built.
     */
    public final void refreshListUi(){

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AppUtils.getInstance().getProgressDialog().cancel();
                refreshList(AddMembers.this);
            }
        });
     }

    /**
     * Hides and cancels the shared dialog so it does not stay up over another screen. Errors from
     * a dialog in a bad state are ignored.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(AppUtils.getInstance().getProgressDialog()!=null){

            try{

                AppUtils.getInstance().getProgressDialog().hide();
                AppUtils.getInstance().getProgressDialog().cancel();
            }
            catch (Exception e){}
        }
    }

    /**
     * Picks from phone-number rows, so the result cursor has the NUMBER and DISPLAY_NAME columns
     * read in onActivityResult. Without permission on API 23 and up, it asks with code 4443 only
     * when a rationale is due, and otherwise shows the app's permission dialog.
     */
    public void pickContact(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, PICK_CONTACT);

        }
        else {

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

                if(shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){

                    AppUtils.getInstance().requestPermission(this,Manifest.permission.READ_CONTACTS,4443);
                }
                else{

                    AppUtils.getInstance().showPermissionDialog(this);
                }
            }
        }
    }

    /**
     * Only code 4443 is handled. It checks the permission again instead of reading grantResults,
     * and opens the picker if it is now granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4443) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(intent, PICK_CONTACT);
            }
        }
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
