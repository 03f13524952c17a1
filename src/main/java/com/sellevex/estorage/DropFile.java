/*
 * Collects recipient addresses, a subject, a message, a validity period and a pickup-notification
 * flag for items chosen on another screen, and posts them to the server as one drop request.
 * onCreate reads the source folder and the selected entries from the launching intent. Each entry
 * is a string array whose first element is the item name. initViews lists the names and wires the
 * OK button, whose handler builds full paths and an address list and then calls submitDrop.
 * submitDrop sends a form request through Ion and shows a success dialog that closes the screen,
 * or a failure alert. A contact picker can append a contact's email to the address field.
 */
package com.sellevex.estorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.afteroffice.estorage.R;
import com.google.gson.Gson;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.model.DropFileError;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.estorage.util.UrlBuilder;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.ServerConfig;

import java.util.ArrayList;
import java.util.List;

public class DropFile extends Activity
   {

      /**
       * Static, so it is shared by every instance of this screen. It is set in onCreate and read
       * by initViews and the OK handler, which use only index 0 (the item name) of each array.
       */
      private static List<String[]> selectedItems;
      private ProgressDialog progressDialog;
      private SharedPreferences prefs;
      private AuthData authData;

      /**
       * Folder that holds the selected items; it is joined to each name with "/" to form the paths
       * that are sent.
       */
      private String sourcePath;

      private EditText mailField;
      private EditText subjectField;
      private EditText messageField;
      private Spinner daysSpinner;
      private Switch notifySwitch;

      private Button okButton;
      private TextView pathView;
      /**
       * Last position reported by the spinner listener. It starts at 0, so the first spinner item
       * is used if the user never changes the selection.
       */
      private int selectedDayIndex;

      /**
       * Static and reused: it is cleared and refilled on every OK tap.
       */
      private static ArrayList<String> filePaths;
      /**
       * Static; a new list is created on every OK tap that passes validation.
       */
      private static ArrayList<String> emailList;


      @Override public void onCreate(Bundle savedInstanceState)
         {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.drop_file);

            authData = AccountManager.getInstance().getAuthData();
            prefs = AppUtils.getPreferences(this);
            // selectedItems must be filled here before initViews runs, because initViews iterates
            // it directly.
            if (getIntent() != null)
               {
                  Bundle extras = getIntent().getExtras();
                  sourcePath = extras.getString("Path");
                  selectedItems = (List<String[]>) extras.getSerializable("SelectedItems");
               }
            initViews();
         }

      public void initViews()
         {

            filePaths = new ArrayList<>();
            pathView = (TextView) findViewById(R.id.path);

            String pathStringCombined = "";

            // Joins the item names with ", ". For example, entries named a.pdf and b.txt give
            // "a.pdf, b.txt", and an empty list leaves the string empty.
            for (int i = 0; i < selectedItems.size(); ++i)
               {
                  if (i == 0)
                     {
                        pathStringCombined = selectedItems.get(i)[0];
                     }
                  else
                     {
                        pathStringCombined = pathStringCombined + ", " + selectedItems.get(i)[0];
                     }
               }

            String path = getString(R.string.drop_path) + pathStringCombined;
            pathView.setText(path);

            mailField = (EditText) findViewById(R.id.etMailRight);
            subjectField = (EditText) findViewById(R.id.etSubjectRight);
            messageField = (EditText) findViewById(R.id.etMsgRight);

            daysSpinner = (Spinner) findViewById(R.id.spinnerDaysRight);
            // The spinner's item text is only read when OK is tapped, so the listener just
            // remembers the position.
            daysSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
               {
                  @Override public void onItemSelected(AdapterView<?> parentView, View view, int position, long id)
                     {
                        selectedDayIndex = position;
                     }

                  @Override public void onNothingSelected(AdapterView<?> parentView)
                     {
                     }
               });

            notifySwitch = (Switch) findViewById(R.id.toggleNotify);
            okButton = (Button) findViewById(R.id.btnDropOK);
            okButton.setOnClickListener(new View.OnClickListener()
               {
                  @Override public void onClick(View view)
                     {
                        // A Resources.NotFoundException is swallowed without any output; every
                        // other exception only has its stack trace printed, and no drop is sent.
                        try
                           {
                              try
                                 {
                                    String mail = mailField.getText().toString();
                                    String subject = subjectField.getText().toString();
                                    String message = messageField.getText().toString();
                                    String days = (String) daysSpinner.getItemAtPosition(selectedDayIndex);

                                    // The address and the subject are both required; the message
                                    // may be left empty.
                                    if (!(mail.isEmpty() || subject.isEmpty()))
                                       {
                                          // Clearing first keeps repeated taps from piling up
                                          // paths. For example, sourcePath "/Docs" and name
                                          // "a.pdf" give "/Docs/a.pdf".
                                          filePaths.clear();
                                          for (int i = 0; i < selectedItems.size(); ++i)
                                             {
                                                filePaths.add(sourcePath + "/" + selectedItems.get(i)[0]);
                                             }

                                          emailList = new ArrayList<>();
                                          String trimmedmail = mail.trim();

                                          if (trimmedmail.contains(" ") && !trimmedmail.contains(","))
                                             {

                                                String[] mailsArray = trimmedmail.split("\\s+");
                                                for (String mailToAdd : mailsArray)
                                                   {
                                                      mailToAdd = mailToAdd.trim();
                                                      // Skips any empty piece the split leaves behind.
                                                      if (!mailToAdd.isEmpty())
                                                         {
                                                            emailList.add(mailToAdd);
                                                         }
                                                   }
                                             }
                                          else if (trimmedmail.contains(","))
                                             {
                                                String[] mailsArray = trimmedmail.trim().split("\\s*,\\s*");
                                                for (String mailToAdd : mailsArray)
                                                   {
                                                      mailToAdd = mailToAdd.trim();
                                                      if (!mailToAdd.isEmpty())
                                                         {
                                                            emailList.add(mailToAdd);
                                                         }
                                                   }
                                             }
                                          else
                                             {
                                                emailList.add(trimmedmail.trim());
                                             }

                                          // " days" must be removed before " day". Otherwise "7
                                          // days" would become "7s"; in this order "7 days" gives
                                          // "7" and "1 day" gives "1".
                                          days = days.replace(" days", "");
                                          days = days.replace(" day", "");
                                          // Sent as the ack_pickup parameter: "1" when the switch
                                          // is on, "0" when it is off.
                                          String ackPickup = notifySwitch.isChecked() ? "1" : "0";
                                          submitDrop(filePaths, emailList, subject, message, days, ackPickup);
                                       }
                                    else
                                       {
                                          AppUtils.showAlertIfActive(DropFile.this, (String) getResources().getText(R.string.Warning), (String) getResources().getText(R.string.empty_field));
                                       }
                                 }
                              catch (Resources.NotFoundException rnf)
                                 {
                                 }
                           }
                        catch (Exception ex)
                           {
                              ex.printStackTrace();
                           }
                     }
               });

            progressDialog = new ProgressDialog(this);
         }

      /**
       * Opens the system contact picker; the chosen contact comes back in onActivityResult under
       * request code 1001.
       */
      public void doLaunchContactPicker(View view)
         {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1001);
         }
      @Override
      protected void onActivityResult(int requestCode,
                                      int resultCode,
                                      Intent data)
         {
            // Only successful results are processed; a cancelled pick leaves the address field
            // unchanged.
            if (resultCode == RESULT_OK)
               {
                  switch (requestCode)
                     {
                        case 1001:
                           Cursor cursor = null;
                           try
                              {
                                 String id;
                                 // The last segment of the returned contact URI is the contact id.
                                 // It is used to look up that contact's email rows by CONTACT_ID.
                                 Uri result = data.getData();
                                 Log.v("test", "Got a contact result: " + result.toString());

                                    id = result.getLastPathSegment();

                                    cursor = getContentResolver()
                                             .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                                    null,
                                                    ContactsContract.Data.CONTACT_ID + "=?",
                                                    new String[]{id},
                                                    null);
                                    // Only the first email row is used. If the contact has none,
                                    // the getString call below throws, and the catch shows the "no
                                    // valid email address" toast.
                                    cursor.moveToFirst();

                                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                    // Appends with ", " so that several picked contacts end up in
                                    // the comma branch of the OK handler's split.
                                    String latest = mailField.getText().toString();
                                    if (!latest.isEmpty())
                                       {
                                          latest = latest + ", ";
                                       }
                                    mailField.setText(latest + email);

                              }
                           catch (Exception e)
                              {
                                 Log.e("test", "Failed to get email data", e);
                                 Toast.makeText(getApplicationContext(), "Contact has no valid email address", Toast.LENGTH_SHORT).show();
                              }
                           finally
                              {
                                 // The cursor is closed in finally, whether the lookup succeeded
                                 // or threw.
                                 if (cursor != null)
                                    {
                                       cursor.close();
                                    }
                              }
                           break;
                     }
               }
            else
               {
                  // A non-OK result with request code 11 calls the superclass onStart; any other
                  // non-OK result is only logged.
                  if (requestCode == 11)
                     {
                        super.onStart();
                     }
                  else
                     {
                        Log.w("test", "Warning: activity result not ok");
                     }

               }
         }

      @Override protected void onDestroy()
         {
            // progressDialog is created at the end of initViews, so it exists by the time the
            // activity is destroyed.
            progressDialog.dismiss();
            super.onDestroy();
         }

      /**
       * Sends the drop as form fields. The path and address lists are serialized to JSON with
       * Gson, and the reply is parsed as DropFileError.
       */
      private void submitDrop(ArrayList<String> paths, ArrayList<String> mail, String subjectContent, String addmsgContent, String days, String ackContent)
         {
            progressDialog.setMessage(getString(R.string.Loading) + "...");
            progressDialog.setIndeterminate(false);
            // The user can dismiss the dialog with back, but nothing here cancels the request, so
            // the callback still runs.
            progressDialog.setCancelable(true);
            progressDialog.show();

            // Reads the session from AccountManager again instead of using the field filled in
            // onCreate.
            AuthData authData = AccountManager.getInstance().getAuthData();
            String url = UrlBuilder.buildUrl(authData.server, ServerConfig.getInstance().dropToPath, false);

            Gson gsonPaths = new Gson();
            String pathsJson = gsonPaths.toJson(paths);

            Gson gsonMail = new Gson();
            String emailsJson = gsonMail.toJson(mail);

            // Wraps each JSON array in an object. For example, ["/Docs/a.pdf"] becomes
            // {"item_list" :["/Docs/a.pdf"]}, and addresses are wrapped the same way under
            // "email_list".
            String itemListJSON = "{\"item_list\" :" + pathsJson + "}";
            String emailListJSON = "{\"email_list\" :" + emailsJson + "}";

            Ion
                  .getDefault(this)
                    .build(this)
                  .load(url)
                     .setBodyParameter("sid", authData.session)
                     .setBodyParameter("ofmt", "json")
                     .setBodyParameter("item_list_json", itemListJSON)
                     .setBodyParameter("email_list_json", emailListJSON)
                     .setBodyParameter("msg_subject", subjectContent)
                     .setBodyParameter("addmsg", addmsgContent)
                     .setBodyParameter("days_valid", days)
                     .setBodyParameter("ack_pickup", ackContent)
                     .as(DropFileError.class)
                  .setCallback(new FutureCallback<DropFileError>()
                     {
                        @Override public void onCompleted(Exception e, DropFileError result)
                           {
                              // If the activity is already finishing when the reply arrives,
                              // nothing is shown.
                              if (!isFinishing())
                                 {
                                    progressDialog.dismiss();
                                    // Success needs no exception, a parsed reply and a true
                                    // status. Anything else, including a server-side error, shows
                                    // the same generic failure message.
                                    if ((e == null) && (result != null) && result.status)
                                       {
                                          if (!isFinishing())
                                             {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(DropFile.this);

                                                builder
                                                      .setTitle(getString(R.string.success_title_drop))
                                                      .setMessage(getString(R.string.success_msg_drop));

                                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                                   {
                                                      @Override public void onClick(DialogInterface dialog, int which)
                                                         {
                                                            // Closing the success dialog with OK also closes
                                                            // this screen.
                                                            finish();
                                                         }
                                                   });
                                                builder.show();
                                             }
                                       }
                                    else
                                       {
                                          AppUtils.showAlertIfActive(DropFile.this, getString(R.string.failed_drop), getString(R.string.error_unknown));
                                       }
                                 }
                           }
                     });
         }
   }
