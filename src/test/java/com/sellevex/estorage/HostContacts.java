/*
 * Answers contact queries from a fixed table and serves vCards as temporary files. Tests therefore
 * see a stable contact list, and they can make a vCard read fail by adding its lookup key to
 * deleted, which delete also fills. Email Uris get one row holding EMAIL; every other query gets
 * the same three contacts. deleted is static, so all instances share it, and onCreate empties it.
 */
package com.sellevex.estorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's contacts provider as tests set it up: Ann, Bea and Bob, each with a vCard that it
 * streams without a declared length; Ann has an email address. Deleted lookup keys are kept in
 * deleted, and they have no vCard.
 */
public class HostContacts extends ContentProvider {
    public static final String EMAIL = "ann@mail.example";
    static final List<String> deleted = new ArrayList<>();

    static String vCard(String lookup) {
        return "BEGIN:VCARD\nVERSION:3.0\nFN:" + lookup + "\nEND:VCARD\n";
    }

    @Override
    public boolean onCreate() {
        deleted.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Matched by string prefix, so Email Uris with further path segments also take this
        // branch.
        if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
            MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            emails.addRow(new Object[]{EMAIL});
            return emails;
        }
        // Projection, selection and order are ignored: the columns and rows never change and are
        // already sorted by name.
        MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY});
        contacts.addRow(new Object[]{7, "Ann", "ann"});
        contacts.addRow(new Object[]{8, "Bea", "bea"});
        contacts.addRow(new Object[]{9, "Bob", "bob"});
        return contacts;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri's last path segment is read as the lookup key, and a deleted key fails as if the
        // contact had no vCard.
        if (deleted.contains(uri.getLastPathSegment())) throw new FileNotFoundException("No contact " + uri);
        try {
            File card = File.createTempFile("contact", ".vcf");
            Files.write(card.toPath(), vCard(uri.getLastPathSegment()).getBytes());
            // UNKNOWN_LENGTH declares no size, so readers must read until end of file.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            // IO errors from the temporary file are rethrown as FileNotFoundException, the only
            // checked exception this override may throw.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Records the key and reports one row deleted, whatever the selection; the restore test
        // counts these entries.
        deleted.add(uri.getLastPathSegment());
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
