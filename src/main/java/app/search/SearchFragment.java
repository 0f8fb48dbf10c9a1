/*
 * Searches either the device contacts or a remote endpoint from one text box and shows the matches
 * as cards in a RecyclerView. onCreate takes the shared config, and onCreateView binds the views
 * and adds a text watcher whose branch follows config.searchType: "8" runs a contacts query on
 * every edit, and "9" queries the server once the text holds five letters or digits. The searches
 * clear and refill the shared results list, which the field adapter wraps, so a notify shows the
 * new entries. View changes reach the UI thread through the Runnable classes, and card actions
 * come back through ResultCallback to dial or open messaging.
 */
package app.search;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.HttpJsonClient;
import app.core.ResultCallback;
import app.adapter.CardAdapter;
import app.core.ui.AppUtils;
import app.core.ui.ConfigHolder;
import app.core.ui.ListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import wyse.cis.visi.R;

public class SearchFragment extends Fragment {
  public EditText searchInput;
  public ImageView searchIcon;
  public ConfigHolder config;
  public RecyclerView resultList;
  public ImageView infoImage;
  public TextView infoText;
  /**
   * Created by the first contact or vehicle search that finds it null and reused after that. It
   * wraps results, so later searches only need to refill the list and notify.
   */
  public CardAdapter adapter;
  /**
   * Maps a normalised number to its display name. Because it is a map, repeats of one key become a
   * single card.
   */
  public Map<String, String> phoneNumbers = new HashMap<>();
  /**
   * Shared by every CardAdapter built here. Clearing it also empties whatever list the field
   * adapter is showing.
   */
  public ArrayList<ListEntry> results = new ArrayList<>();

  /**
   * runOnUiThread lets network callbacks call this off the UI thread.
   */
  public static void showToast(SearchFragment fragment, String text) {
    fragment.getActivity().runOnUiThread(new ToastRunnable(fragment, text));
  }

  /**
   * Replaces results with one message card on a fresh adapter with a no-op listener. It leaves the
   * field adapter alone, although that adapter's list is now this single card.
   */
  public static void showMessage(SearchFragment fragment, String message) {
    fragment.results.clear();
    ListEntry entry = new ListEntry("", 0, message, true, false, false,
        "", "");
    entry.value = "0";
    fragment.results.add(entry);
    CardAdapter adapter = new CardAdapter(fragment.results,
        fragment.getContext().getApplicationContext(), new NoOpResultListener(fragment));
    fragment.getActivity().runOnUiThread(new AdapterUpdateRunnable(fragment, adapter));
    // This is posted after the adapter update, so the list is switched to visible only once it
    // holds the message.
    fragment.setLoading(false);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Dismisses the loading dialog so it does not outlive the visible fragment.
    app.common.LoadingDialog.dismiss();
  }

  /**
   * Static form of setLoading for inner classes. true shows the info panel and hides the list, and
   * false does the reverse.
   */
  public static void setLoadingState(SearchFragment fragment, boolean loading) {
    fragment.getActivity().runOnUiThread(new VisibilityToggle(fragment, loading));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.community_services, container, false);
    searchInput = (EditText) rootView.findViewById(R.id.inputtext);
    searchInput.setTypeface(AppUtils.getInstance().getTypeface());
    // The input stays hidden unless status "1" below makes it visible.
    searchInput.setVisibility(View.INVISIBLE);
    searchIcon = rootView.findViewById(R.id.searchimg);

    // config must already be set by onCreate(). Only status "1" binds resultList, infoImage and infoText;
    // every visibility toggle and list update depends on them.
    if (config.status.equals("1")) {
      searchInput.setHint(config.hint);
      searchInput.setVisibility(View.VISIBLE);
      searchIcon.setImageResource(config.imageRes);

      rootView.findViewById(R.id.customlist).setVisibility(View.VISIBLE);
      resultList = (RecyclerView) rootView.findViewById(R.id.listview);
      resultList.setVisibility(View.VISIBLE);
      resultList.setLayoutManager(new LinearLayoutManager(getContext()));
      resultList.setHasFixedSize(true);

      rootView.findViewById(R.id.infoview).setVisibility(View.VISIBLE);
      infoImage = rootView.findViewById(R.id.infoimg);
      infoText = rootView.findViewById(R.id.infotext);
      infoImage.setImageResource(config.imageRes);
      infoText.setText(config.description);
      infoText.setTypeface(AppUtils.getInstance().getTypeface());
      // Starts with the info panel shown and the list hidden until a search fills it.
      setLoading(true);

      // The contact search needs READ_CONTACTS. Without it a dialog is shown, and the view is
      // still built.
      if (!AppUtils.getInstance().hasPermission(getContext(), Manifest.permission.READ_CONTACTS)) {
        AppUtils.getInstance().showPermissionDialog(getActivity());
      }
    }

    // Only types "8" and "9" change the input: 8 forces plain text, and 9 upper-cases typed
    // letters. Every other type keeps the layout's settings.
    switch (config.searchType) {
      case "1":
        break;
      case "2":
        break;
      case "3":
        break;
      case "4":
        break;
      case "5":
        break;
      case "6":
        break;
      case "7":
        break;
      case "8":
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        break;
      case "9":
        searchInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        break;
      default:
        break;
    }

    // Fires on every edit, so each keystroke under type "8" runs a fresh contact query over the
    // whole current text.
    searchInput.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == null) {
          return;
        }
        String text = s.toString();
        switch (config.searchType) {
          case "1":
            break;
          case "2":
            break;
          case "3":
            break;
          case "4":
            break;
          case "5":
            break;
          case "6":
            break;
          case "7":
            break;
          case "8":
            if (text.length() > 0) {
              searchContacts(text);
            } else {
              // Clearing the box brings the info panel back instead of querying.
              setLoadingState(SearchFragment.this, true);
            }
            break;
          case "9":
            // Keeps only letters and digits. For example, "AB 12-34" becomes "AB1234" (6
            // characters) and searches, while "AB-12" becomes "AB12" (4) and does not.
            String number = text.replaceAll("[^A-Za-z0-9]", "");
            if (number != null && number.length() >= 5) {
              searchByVehicle(number);
            }
            break;
          default:
            break;
        }
      }

      public void afterTextChanged(Editable s) {
      }
    });

    return rootView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set here, because onCreateView reads config.status and config.searchType straight
    // away.
    config = AppUtils.getInstance().configHolder;
    // Creates the progress dialog that AdapterUpdateRunnable hides and the "Search for" card
    // shows.
    AppUtils.getInstance().createProgress(getActivity());
  }

  /**
   * Collects distinct normalised numbers from contacts whose name or number contains the query and
   * shows them as CALL/TEXT cards. With no match it shows one card offering a server search for
   * the query. Any exception ends the method silently.
   */
  public final void searchContacts(String query) {
    try {
      phoneNumbers.clear();
      results.clear();
      ContentResolver resolver = getContext().getContentResolver();
      // The same %query% pattern is bound to both LIKE placeholders, giving a substring match on
      // name or number.
      String[] args = {"%" + query + "%", "%" + query + "%"};
      Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null,
          ContactsContract.Data.DISPLAY_NAME + " LIKE ? OR "
              + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
          args, null);

      int count = 0;
      while (cursor.moveToNext()) {
        String name =
            cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
        String phone = cursor.getString(cursor
            .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (name != null && phone != null) {
          // Keeps only + and digits. For example, "+1 (555) 010-2030" becomes "+15550102030".
          phone = phone.replaceAll("[^+0-9]", "");
          // Numbers under 8 or over 12 characters are skipped and not counted.
          if (phone != null && !phone.equals("") && phone.length() >= 8 && phone.length() <= 12) {
            // Strip the country code so the same number is only listed once
            switch (phone.length()) {
              // For example, "+15550102030" (12) is keyed as "5550102030", and an 11-character
              // "15550102030" drops one character to reach the same key, so both collapse into one
              // card.
              case 12:
                if (!phoneNumbers.containsKey(phone.subSequence(2, phone.length()))) {
                  phoneNumbers.put(phone.subSequence(2, phone.length()).toString(), name);
                } else {
                  // A key already present moves to the next row without counting it.
                  continue;
                }
                break;
              case 11:
                if (!phoneNumbers.containsKey(phone.subSequence(1, phone.length()))) {
                  phoneNumbers.put(phone.subSequence(1, phone.length()).toString(), name);
                } else {
                  continue;
                }
                break;
              default:
                // Numbers of 8 to 10 characters are keyed as they are. A repeat overwrites the
                // name and is still counted.
                phoneNumbers.put(phone, name);
                break;
            }

            count++;
            // count rises before the test, so the loop stops after the eleventh accepted number.
            if (count > 10) {
              break;
            }
          }
        }
      }

      cursor.close();

      // onSuccess dials the number it receives, and onFailure opens messaging for it.
      if (adapter == null) {
        adapter = new CardAdapter(results, getContext().getApplicationContext(),
            new ResultCallback() {
              @Override
              public void onSuccess(String result) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                  // Up to API level M the call is placed with ACTION_CALL. Newer versions use the
                  // intent from dialIntent. Without CALL_PHONE, only a permission request with
                  // code 222 is made.
                  if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + result)), 222);
                  } else {
                    startActivity(AppUtils.getInstance().dialIntent(result));
                  }
                } else {
                  AppUtils.getInstance().requestPermission(getActivity(), Manifest.permission.CALL_PHONE, 222);
                }
              }

              public void onFailure(String error) {
                openChat(SearchFragment.this, error);
              }
            });
      }

      if (phoneNumbers.size() > 0) {
        // HashMap iteration has no fixed order, so the cards need not follow the cursor order.
        for (Map.Entry<String, String> contact : phoneNumbers.entrySet()) {
          // For example, "Ann" with key "5550102030" gives
          // "<strong>Ann</strong><small><br/>5550102030</small>".
          String text =
              "<strong>" + contact.getValue() + "</strong><small><br/>" + contact.getKey() + "</small>";
          ListEntry entry = new ListEntry("", 2, text, true, true, true,
              "", "");
          entry.iconRes = R.drawable.ic_face_new;
          // entry.value holds the keyed number, without any stripped prefix.
          entry.value = contact.getKey();
          entry.label = "CALL";
          entry.hasSecondButton = true;
          entry.secondLabel = "TEXT";
          results.add(entry);
        }


        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (adapter != null) {
              resultList.setAdapter(adapter);
              adapter.notifyDataSetChanged();
              setLoadingState(SearchFragment.this, false);
            }
          }
        });

      } else {
        // When no contact matched and the query is non-empty, a lone card offers a server search.
        // It is built on a local adapter, not the field.
        if (query != null) {
          if (query.length() > 0) {
            results.clear();
            // For example, "ann" gives "Search for  <strong>ann</strong>".
            String text = "Search for  <strong>" + query + "</strong>";
            ListEntry entry = new ListEntry("", 0, text, true, false, false,
                "", "");
            entry.value = query;
            results.add(entry);
            CardAdapter adapter = new CardAdapter(results,
                getContext().getApplicationContext(), new ResultCallback() {
                  @Override
                  public void onSuccess(String result) {
                    if (searchInput != null) {
                      AppUtils.getInstance().hideKeyboard(searchInput,
                          getContext().getApplicationContext());
                    }

                    // Hides the keyboard, then shows the progress dialog before the request
                    // starts.
                    AppUtils.getInstance().getProgressDialog().show();
                    searchByPhone(result);
                  }

                  @Override
                  public void onFailure(String error) {
                    // No operation
                  }
                });


            resultList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            setLoading(false);
          } else {
            // An empty query brings the info panel back. A null query changes nothing.
            setLoading(true);
          }
        }
      }
    } catch (Exception e) {
      // No operation
    }
  }

  /**
   * Static bridge that the adapter callbacks use to open messaging for a number.
   */
  public static void openChat(SearchFragment fragment, String number) {
    fragment.openMessaging(number);
  }

  /**
   * Builds a GET to search.php with q, the device id as uuid and type "ph". The JSON reply must
   * carry "result", and on success "data", a string holding an array of people.
   */
  public final void searchByPhone(String query) {
    Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
    builder.appendPath("search.php");
    builder.appendQueryParameter("q", query);
    builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(
        getContext().getApplicationContext()));
    builder.appendQueryParameter("type", "ph");

    String url = builder.build().toString();
    HttpJsonClient js = new HttpJsonClient(url, "", "GET",
            8000, getContext().getApplicationContext());

    js.send(new ResultCallback() {
      @Override
      public void onSuccess(String result) {
        try {
          JSONObject jo = new JSONObject(result);
          String status = jo.getString("result");

          if (status.equals("success")) {
            // results is cleared before parsing, so a parse failure below still leaves the shared
            // list emptied.
            results.clear();
            JSONArray data = new JSONArray(jo.getString("data"));

            // An empty array says so, as a failed search does, which also hides the progress.
            if (data.length() <= 0) {
              showMessage(SearchFragment.this, "No result found");
              return;
            }

            // Each item needs name, company, img and mobile. A missing key throws into the catch,
            // and entries added so far stay in results.
            for (int i = 0; i < data.length(); i++) {
              JSONObject obj = data.getJSONObject(i);
              String text = "<strong>" + obj.getString("name") + "</strong><small><br/>"
                  + obj.getString("company") + "</small>";
              ListEntry entry = new ListEntry("", 2, text, true, true, true,
                  obj.getString("img"), "");
              entry.iconRes = R.drawable.ic_face_new;
              // The card's value is the person's mobile number.
              entry.value = obj.getString("mobile");
              entry.label = "CALL";
              entry.hasSecondButton = true;
              entry.secondLabel = "TEXT";
              results.add(entry);
            }

            if (results.size() > 0) {
              // Results are shown only through the field adapter. If no contact or vehicle search
              // has created it yet, the runnable just dismisses the loading dialog.
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  app.common.LoadingDialog.dismiss();
                  // The field adapter, which every contact search makes, carries CALL and TEXT.
                  if (adapter != null) {
                    resultList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    setLoadingState(SearchFragment.this, false);
                  }
                }
              });
            } else {
              showMessage(SearchFragment.this, "No result found");
            }
          } else {
            showMessage(SearchFragment.this, "No result found");
          }
        } catch (Exception ee) {
          // A malformed reply brings back the info panel, not a message card.
          setLoadingState(SearchFragment.this, true);
        }
      }

      @Override
      public void onFailure(String error) {
        // A failed request shows the same message card as an empty result.
        showMessage(SearchFragment.this, "No result found");
      }

    });

  }

  /**
   * Same endpoint with type "vh". Items need name, hname, himg, vhtype and hostid. Unlike the
   * phone search, empty or failed results only restore the info panel.
   */
  public final void searchByVehicle(String query) {
    try {
      Uri.Builder builder = app.core.AppUtils.baseUriBuilder();
      builder.appendPath("search.php");
      builder.appendQueryParameter("q", query);
      builder.appendQueryParameter("uuid", AppUtils.getInstance().getAndroidId(
          getContext().getApplicationContext()));
      builder.appendQueryParameter("type", "vh");

      String url = builder.build().toString();
      HttpJsonClient js = new HttpJsonClient(url, "", "GET",
          8000, getContext().getApplicationContext());

      js.send(new ResultCallback() {
        @Override
        public void onSuccess(String result) {
          try {
            JSONObject jo = new JSONObject(result);
            String status = jo.getString("result");
            if (status.equals("success")) {
              results.clear();
              JSONArray data = new JSONArray(jo.getString("data"));
              if (data.length() <= 0) {
                setLoadingState(SearchFragment.this, true);
                return;
              }

              for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                String text = "<strong>" + obj.getString("name") + "</strong><small><br/>"
                    + obj.getString("hname") + "</small>";
                ListEntry entry = new ListEntry("", 2, text, true, true, true,
                    obj.getString("himg"), "");
                // Only the exact string "TWO WHEEL" picks the motorbike icon. Any other vhtype
                // gets the car icon.
                if (obj.getString("vhtype").equals("TWO WHEEL")) {
                  entry.iconRes = R.drawable.ic_motorbike;
                } else {
                  entry.iconRes = R.drawable.ic_car;
                }
                // entry.value holds the host id here, not a phone number.
                entry.value = obj.getString("hostid");
                // Vehicle cards have a single CONTACT button and no TEXT button.
                entry.label = "CONTACT";
                entry.hasSecondButton = false;
                results.add(entry);
              }

              if (results.size() > 0) {
                // The callback matches the one in searchContacts, so whichever search builds the
                // adapter first, CALL behaves the same.
                if (adapter == null) {
                  adapter = new CardAdapter(results,
                      getContext().getApplicationContext(),
                      new ResultCallback() {
                        @Override
                        public void onSuccess(String result) {
                          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                              startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + result)), 222);
                            } else {
                              startActivity(AppUtils.getInstance().dialIntent(result));
                            }
                          } else {
                            AppUtils.getInstance().requestPermission(getActivity(), Manifest.permission.CALL_PHONE, 222);
                          }
                        }

                        public void onFailure(String error) {
                          openChat(SearchFragment.this, error);
                        }
                      });
                }

                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (adapter != null) {
                      resultList.setAdapter(adapter);
                      adapter.notifyDataSetChanged();
                      setLoadingState(SearchFragment.this, false);
                    }
                  }
                });
              } else {
                setLoadingState(SearchFragment.this, true);
              }
            } else {
              // A non-success status also just restores the info panel.
              setLoadingState(SearchFragment.this, true);
            }
          } catch (Exception ee) {
            // No operation
          }
        }

        @Override
        public void onFailure(String error) {
          // A failed request toasts the error text passed by the client.
          showToast(SearchFragment.this, error);
        }

      });
    } catch (Exception e) {
      // No operation
    }
  }


  /**
   * First tries the app whose package is named below, through its send link. If that app is
   * missing or launching fails, it opens an SMS compose screen. Failures in both steps are
   * swallowed.
   */
  public final void openMessaging(String number) {
    try {
      if (getActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null) {
        // Numbers without + and under 12 characters get "91" prepended. For example, "5550102030"
        // becomes "915550102030".
        if (!number.contains("+") && number.length() < 12) {
          number = "91" + number;
        }

        startActivity(new Intent("android.intent.action.VIEW",
            Uri.parse("https://api.whatsapp.com/send?phone=" + number + "&text=")));
        return;
      }
    } catch (Exception e) {
      // Fall back to SMS below
    }

    try {
      // The number travels in the "address" extra. Before API level O the intent also gets the
      // MMS/SMS type.
      Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        sendIntent.setType("vnd.android-dir/mms-sms");
      }

      sendIntent.putExtra("address", number);
      startActivity(sendIntent);
    } catch (Exception ex) {
      // No operation
    }

  }

  /**
   * Instance form of setLoadingState. It needs the fragment attached, since it calls
   * getActivity().
   */
  public final void setLoading(boolean loading) {
    getActivity().runOnUiThread(new VisibilityToggle(this, loading));
  }
}
