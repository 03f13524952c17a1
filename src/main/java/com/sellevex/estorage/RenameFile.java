/*
 * Lets the user rename one or more files in a server folder by editing one field per name.
 * onCreate takes the folder path and a list of string arrays from the intent extras; element 0 of
 * each array is the current name. addEditFields builds one tagged EditText per item. On confirm,
 * submitRenames queues a FileApi.renameFile call for each changed name, runNextRename runs them
 * one at a time, and renameCallback moves on after a success or stops with an alert after a
 * failure. Once the queue is empty, the dialog closes and the activity finishes.
 */
package com.sellevex.estorage;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.sellevex.estorage.model.AuthData;
import com.sellevex.estorage.service.AccountManager;
import com.sellevex.fileapi.AppUtils;
import com.sellevex.fileapi.FileApi;

import java.util.List;
import java.util.Stack;

import org.apache.commons.io.FilenameUtils;

public class RenameFile extends AppCompatActivity implements View.OnFocusChangeListener{
    /**
     * Element [0] of each array is the current name; list index i matches the field tag
     * "edit_item"+i.
     */
    private List<String[]> items;
    private String currentPath;
    private TextView pathView;
    private AuthData authData;
    private ProgressDialog progressDialog;
    private LinearLayout fieldContainer;
    private Button confirmButton;
    /**
     * Renames are popped, so they run last-in first-out: if items 0, 1 and 2 changed, the calls
     * run for 2, then 1, then 0.
     */
    private Stack<Runnable> pendingRenames;
    /**
     * Tag of the field whose base name was last selected; focus coming back to the same field
     * keeps the user's own selection.
     */
    private String lastFocusedTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_file);

        authData = AccountManager.getInstance().getAuthData();

        Bundle extras = getIntent().getExtras();
        currentPath = extras.getString("Path");
        items = (List<String[]>) extras.getSerializable("RenameItems");

        setupViews();
    }

    public void setupViews(){
        pathView = (TextView)findViewById(R.id.path);
        pathView.setText(getResources().getText(R.string.rename_instruction));
        fieldContainer = (LinearLayout)findViewById(R.id.editFields);
        progressDialog = new ProgressDialog(this);
        confirmButton = (Button)findViewById(R.id.btnRenameOK);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRenames();
            }
        });
        addEditFields();
    }

    /**
     * After a failure the remaining queued renames never run; the activity stays open and shows
     * the server's message as the alert body.
     */
    private RenameCallback renameCallback = new RenameCallback() {
        @Override
        public void onRenameResult(String result, boolean succeeded) {
            if(succeeded){
                runNextRename();
            } else {
                progressDialog.dismiss();
                AppUtils.showAlertIfActive(RenameFile.this, getString(R.string.error_title), result);
            }
        }
    };

    /**
     * An empty stack finishes the activity, so confirming without any edits simply closes it.
     */
    private void runNextRename(){
        if(pendingRenames.size()>0){
            Runnable nextRename = pendingRenames.pop();
            nextRename.run();
        } else {
            progressDialog.dismiss();
            finish();
        }
    }

    private void submitRenames(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.Loading)+"...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
        pendingRenames = new Stack<Runnable>();

        // Fields are found by tag, so the order of items and the tags set in addEditFields must
        // agree; names left unchanged are skipped.
        for(int i=0;i<items.size();i++){
            String oldName = items.get(i)[0];
            EditText editField = (EditText)fieldContainer.findViewWithTag("edit_item"+i);
            String newName = editField.getText().toString();
            if(!newName.equals(oldName)){
                final int index = i;
                pendingRenames.add(new Runnable() {
                    @Override
                    public void run() {
                        FileApi.renameFile(
                                authData.server,
                                authData.session,
                                currentPath,
                                items.get(index)[0],
                                newName,
                                RenameFile.this,
                                renameCallback);
                    }
                });
            }
        }

        runNextRename();
    }

    /**
     * Returns the index of the extension dot, or 0 when there is none: "photo.jpg" gives 5 and
     * "README" gives 0. An empty name also gives 0.
     */
    private int findExtensionStart(String fname){
        int dotPosition;
        if(!fname.isEmpty())
            dotPosition = FilenameUtils.indexOfExtension(fname);
        else
            dotPosition = 0;
        if(dotPosition<0)
            dotPosition = 0;
        return dotPosition;
    }

    @Override
    public void onFocusChange(View v, boolean focussed) {
        String itemTag = (String)v.getTag();

        if (focussed && (lastFocusedTag==null || !lastFocusedTag.equals(itemTag) ) ){
            EditText editText = (EditText)v;
            String currentText = editText.getText().toString();
            String name = FilenameUtils.getName(currentText);
            editText.setSelection(0,findExtensionStart(name));
            lastFocusedTag = itemTag;
        }
    }

    /**
     * Each row is inflated without a parent and inserted at index j; the tag ties it to items
     * position j for submitRenames.
     */
    public void addEditFields(){
        int numItems = items.size();
        for(int j=0;j<numItems;j++){
            Log.i("output", String.valueOf(numItems));
            View fieldRow = getLayoutInflater().inflate(R.layout.editfile_field,null);
            EditText field = (EditText)fieldRow.findViewById(R.id.editTextField);
            field.setText(items.get(j)[0]);
            field.setTag("edit_item"+j);
            field.setOnFocusChangeListener(this);
            field.setSelectAllOnFocus( true );
            fieldContainer.addView(fieldRow,j);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public interface RenameCallback{
        public void onRenameResult(String message, boolean success);
    }
}
