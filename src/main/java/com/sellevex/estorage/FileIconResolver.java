/*
 * Maps a file name's extension to a drawable in four parallel forms: small and big icons set
 * straight onto an ImageView, and small and big resource ids returned to the caller. Each method
 * lowercases the name and runs the same ordered chain of endsWith tests, so a change to the
 * extension list has to be made in all four. The two setters also fall back to a folder icon when
 * the matching entry's fourth value equals "folder". The two id getters have no folder case and
 * return a blank icon for any unmatched name.
 */
package com.sellevex.estorage;

import android.widget.ImageView;

import com.afteroffice.estorage.R;

import java.util.ArrayList;

public class FileIconResolver {

    /**
     * Sets the imageview resource based on the filename
     *
     * @param itemName file name
     * @param view view to set the icon on
     * @param fileEntries entries whose fourth value marks folders, may be null
     * @param position index of the entry in fileEntries
     */
    public static void setSmallFileIcon(String itemName, ImageView view, ArrayList<String[]> fileEntries, int position) {
        // Lowercasing makes the match case-insensitive, e.g. "Photo.JPG" takes the jpg branch.
        // Each test includes the leading dot, so "x.docx" fails ".doc" and matches ".docx". Only
        // the final suffix counts: "backup.tar.zip" gets the zip icon. A null itemName throws
        // NullPointerException here.
        if (itemName.toLowerCase().endsWith(".ai")) {
            view.setImageResource(R.drawable.file_ai);
        } else if (itemName.toLowerCase().endsWith(".avi")) {
            view.setImageResource(R.drawable.file_avi);
        } else if (itemName.toLowerCase().endsWith(".bmp")) {
            view.setImageResource(R.drawable.file_bmp);
        } else if (itemName.toLowerCase().endsWith(".css")) {
            view.setImageResource(R.drawable.file_css);
        } else if ((itemName.toLowerCase().endsWith(".doc")) || (itemName.toLowerCase().endsWith(".docx"))) {
            view.setImageResource(R.drawable.file_doc);
        } else if (itemName.toLowerCase().endsWith(".eps")) {
            view.setImageResource(R.drawable.file_eps);
        } else if (itemName.toLowerCase().endsWith(".gif")) {
            view.setImageResource(R.drawable.file_gif);
        } else if ((itemName.toLowerCase().endsWith(".html")) || (itemName.toLowerCase().endsWith(".htm")) || (itemName.toLowerCase().endsWith(".xhtml"))) {
            view.setImageResource(R.drawable.file_html);
        } else if ((itemName.toLowerCase().endsWith(".jpg")) || (itemName.toLowerCase().endsWith(".jpeg"))) {
            view.setImageResource(R.drawable.file_jpg);
        } else if (itemName.toLowerCase().endsWith(".js")) {
            view.setImageResource(R.drawable.file_js);
        } else if (itemName.toLowerCase().endsWith(".mov")) {
            view.setImageResource(R.drawable.file_mov);
        } else if (itemName.toLowerCase().endsWith(".mp3")) {
            view.setImageResource(R.drawable.file_mp3);
        } else if (itemName.toLowerCase().endsWith(".mp4")) {
            view.setImageResource(R.drawable.file_mp4);
        } else if ((itemName.toLowerCase().endsWith(".mpg")) || (itemName.toLowerCase().endsWith(".mpeg"))) {
            view.setImageResource(R.drawable.file_mpg);
        } else if (itemName.toLowerCase().endsWith(".pdf")) {
            view.setImageResource(R.drawable.file_pdf);
        } else if (itemName.toLowerCase().endsWith(".png")) {
            view.setImageResource(R.drawable.file_png);
        } else if ((itemName.toLowerCase().endsWith(".ppt")) || (itemName.toLowerCase().endsWith(".pptx"))) {
            view.setImageResource(R.drawable.file_ppt);
        } else if (itemName.toLowerCase().endsWith(".psd")) {
            view.setImageResource(R.drawable.file_psd);
        } else if (itemName.toLowerCase().endsWith(".rar")) {
            view.setImageResource(R.drawable.file_rar);
        } else if (itemName.toLowerCase().endsWith(".txt")) {
            view.setImageResource(R.drawable.file_txt);
        } else if (itemName.toLowerCase().endsWith(".wav")) {
            view.setImageResource(R.drawable.file_wav);
        } else if (itemName.toLowerCase().endsWith(".wmv")) {
            view.setImageResource(R.drawable.file_wmv);
        } else if ((itemName.toLowerCase().endsWith(".xls")) || (itemName.toLowerCase().endsWith(".xlr")) || (itemName.toLowerCase().endsWith(".xlxs")) || (itemName.toLowerCase().endsWith(".xlsx"))) {
            // For example "budget.XLSX" lowercases to "budget.xlsx" and lands here.
            view.setImageResource(R.drawable.file_xls);
        } else if ((itemName.toLowerCase().endsWith(".zip")) || (itemName.toLowerCase().endsWith(".zipx"))) {
            view.setImageResource(R.drawable.file_zip);
        } else {
            // Reached only when no extension matched. A folder whose name ends in a listed
            // extension, e.g. "report.pdf", therefore gets that file icon, not the folder icon.
            if(fileEntries != null) {
                // position must be a valid index into fileEntries and that entry must hold at
                // least four values, or get or the array access throws. A null fourth value throws
                // at equals. The match against "folder" is exact and case-sensitive.
                if (fileEntries.get(position)[3].equals("folder") ) {
                    view.setImageResource(R.drawable.folder_s);
                } else {
                    // Any other fourth value, e.g. "Folder" or "file", gives the blank file icon.
                    view.setImageResource(R.drawable.file_blank);
                }
            } else {
                // With no entries list, position is never read and every unmatched name, folders
                // included, shows the blank file icon.
                view.setImageResource(R.drawable.file_blank);
            }
        }

    }

    /**
     * Returns the small file icon resource for the filename
     *
     * @param itemName file name
     * @return drawable resource id
     */
    public static int getSmallFileIconRes(String itemName) {
        // Returns the same small drawable ids that setSmallFileIcon would set for a matched
        // extension, without touching any view.
        if (itemName.toLowerCase().endsWith(".ai")) {
            return R.drawable.file_ai;
        } else if (itemName.toLowerCase().endsWith(".avi")) {
            return R.drawable.file_avi;
        } else if (itemName.toLowerCase().endsWith(".bmp")) {
            return R.drawable.file_bmp;
        } else if (itemName.toLowerCase().endsWith(".css")) {
            return R.drawable.file_css;
        } else if ((itemName.toLowerCase().endsWith(".doc")) || (itemName.toLowerCase().endsWith(".docx"))) {
            return R.drawable.file_doc;
        } else if (itemName.toLowerCase().endsWith(".eps")) {
            return R.drawable.file_eps;
        } else if (itemName.toLowerCase().endsWith(".gif")) {
            return R.drawable.file_gif;
        } else if ((itemName.toLowerCase().endsWith(".html")) || (itemName.toLowerCase().endsWith(".htm")) || (itemName.toLowerCase().endsWith(".xhtml"))) {
            return R.drawable.file_html;
        } else if ((itemName.toLowerCase().endsWith(".jpg")) || (itemName.toLowerCase().endsWith(".jpeg"))) {
            return R.drawable.file_jpg;
        } else if (itemName.toLowerCase().endsWith(".js")) {
            // Matches only names whose last three characters are ".js"; "app.json" or "x.jsx" fall
            // through to the blank id.
            return R.drawable.file_js;
        } else if (itemName.toLowerCase().endsWith(".mov")) {
            return R.drawable.file_mov;
        } else if (itemName.toLowerCase().endsWith(".mp3")) {
            return R.drawable.file_mp3;
        } else if (itemName.toLowerCase().endsWith(".mp4")) {
            return R.drawable.file_mp4;
        } else if ((itemName.toLowerCase().endsWith(".mpg")) || (itemName.toLowerCase().endsWith(".mpeg"))) {
            return R.drawable.file_mpg;
        } else if (itemName.toLowerCase().endsWith(".pdf")) {
            return R.drawable.file_pdf;
        } else if (itemName.toLowerCase().endsWith(".png")) {
            return R.drawable.file_png;
        } else if ((itemName.toLowerCase().endsWith(".ppt")) || (itemName.toLowerCase().endsWith(".pptx"))) {
            return R.drawable.file_ppt;
        } else if (itemName.toLowerCase().endsWith(".psd")) {
            return R.drawable.file_psd;
        } else if (itemName.toLowerCase().endsWith(".rar")) {
            return R.drawable.file_rar;
        } else if (itemName.toLowerCase().endsWith(".txt")) {
            return R.drawable.file_txt;
        } else if (itemName.toLowerCase().endsWith(".wav")) {
            return R.drawable.file_wav;
        } else if (itemName.toLowerCase().endsWith(".wmv")) {
            return R.drawable.file_wmv;
        } else if ((itemName.toLowerCase().endsWith(".xls")) || (itemName.toLowerCase().endsWith(".xlr")) || (itemName.toLowerCase().endsWith(".xlxs")) || (itemName.toLowerCase().endsWith(".xlsx"))) {
            return R.drawable.file_xls;
        } else if ((itemName.toLowerCase().endsWith(".zip")) || (itemName.toLowerCase().endsWith(".zipx"))) {
            return R.drawable.file_zip;
        } else {
            // There is no entries list here, so folders cannot be told apart and get file_blank
            // like any unmatched name.
            return R.drawable.file_blank;
        }
    }

    /**
     * Returns the large file icon resource for the filename
     *
     * @param itemName file name
     * @return drawable resource id
     */
    public static int getBigFileIconRes(String itemName) {
        // Returns ids from the big_*2 drawable set, which are different resource ids from the
        // big_* set that setBigFileIcon applies. ThumbnailLoader passes this id to Glide as the
        // placeholder shown while a thumbnail loads.
        if (itemName.toLowerCase().endsWith(".ai")) {
            return R.drawable.big_file_ai2;
        } else if (itemName.toLowerCase().endsWith(".avi")) {
            return R.drawable.big_file_avi2;
        } else if (itemName.toLowerCase().endsWith(".bmp")) {
            return R.drawable.big_file_bmp2;
        } else if (itemName.toLowerCase().endsWith(".css")) {
            return R.drawable.big_file_css2;
        } else if ((itemName.toLowerCase().endsWith(".doc")) || (itemName.toLowerCase().endsWith(".docx"))) {
            return R.drawable.big_file_doc2;
        } else if (itemName.toLowerCase().endsWith(".eps")) {
            return R.drawable.big_file_eps2;
        } else if (itemName.toLowerCase().endsWith(".gif")) {
            return R.drawable.big_file_gif2;
        } else if ((itemName.toLowerCase().endsWith(".html")) || (itemName.toLowerCase().endsWith(".htm")) || (itemName.toLowerCase().endsWith(".xhtml"))) {
            return R.drawable.big_file_html2;
        } else if ((itemName.toLowerCase().endsWith(".jpg")) || (itemName.toLowerCase().endsWith(".jpeg"))) {
            return R.drawable.big_file_jpg2;
        } else if (itemName.toLowerCase().endsWith(".js")) {
            return R.drawable.big_file_js2;
        } else if (itemName.toLowerCase().endsWith(".mov")) {
            return R.drawable.big_file_mov2;
        } else if (itemName.toLowerCase().endsWith(".mp3")) {
            return R.drawable.big_file_mp32;
        } else if (itemName.toLowerCase().endsWith(".mp4")) {
            return R.drawable.big_file_mp42;
        } else if ((itemName.toLowerCase().endsWith(".mpg")) || (itemName.toLowerCase().endsWith(".mpeg"))) {
            return R.drawable.big_file_mpg2;
        } else if (itemName.toLowerCase().endsWith(".pdf")) {
            return R.drawable.big_file_pdf2;
        } else if (itemName.toLowerCase().endsWith(".png")) {
            return R.drawable.big_file_png2;
        } else if ((itemName.toLowerCase().endsWith(".ppt")) || (itemName.toLowerCase().endsWith(".pptx"))) {
            return R.drawable.big_file_ppt2;
        } else if (itemName.toLowerCase().endsWith(".psd")) {
            return R.drawable.big_file_psd2;
        } else if (itemName.toLowerCase().endsWith(".rar")) {
            return R.drawable.big_file_rar2;
        } else if (itemName.toLowerCase().endsWith(".txt")) {
            return R.drawable.big_file_txt2;
        } else if (itemName.toLowerCase().endsWith(".wav")) {
            return R.drawable.big_file_wav2;
        } else if (itemName.toLowerCase().endsWith(".wmv")) {
            return R.drawable.big_file_wmv2;
        } else if ((itemName.toLowerCase().endsWith(".xls")) || (itemName.toLowerCase().endsWith(".xlr")) || (itemName.toLowerCase().endsWith(".xlxs")) || (itemName.toLowerCase().endsWith(".xlsx"))) {
            return R.drawable.big_file_xls2;
        } else if ((itemName.toLowerCase().endsWith(".zip")) || (itemName.toLowerCase().endsWith(".zipx"))) {
            return R.drawable.big_file_zip2;
        } else {
            // Any unmatched name, folders included, gets big_file_blank2.
            return R.drawable.big_file_blank2;
        }
    }

    /**
     * Big counterpart of setSmallFileIcon: the same extension chain applied with the big_*
     * drawables, and folder_b in place of folder_s for folder entries.
     */
    public static void setBigFileIcon(String itemName, ImageView view, ArrayList<String[]> fileEntries, int position) {
        // Extension tests run before the folder test, as in the small setter, so a folder named
        // "clip.mov" shows big_file_mov.
        if (itemName.toLowerCase().endsWith(".ai")) {
            view.setImageResource(R.drawable.big_file_ai);
        } else if (itemName.toLowerCase().endsWith(".avi")) {
            view.setImageResource(R.drawable.big_file_avi);
        } else if (itemName.toLowerCase().endsWith(".bmp")) {
            view.setImageResource(R.drawable.big_file_bmp);
        } else if (itemName.toLowerCase().endsWith(".css")) {
            view.setImageResource(R.drawable.big_file_css);
        } else if ((itemName.toLowerCase().endsWith(".doc")) || (itemName.toLowerCase().endsWith(".docx"))) {
            view.setImageResource(R.drawable.big_file_doc);
        } else if (itemName.toLowerCase().endsWith(".eps")) {
            view.setImageResource(R.drawable.big_file_eps);
        } else if (itemName.toLowerCase().endsWith(".gif")) {
            view.setImageResource(R.drawable.big_file_gif);
        } else if ((itemName.toLowerCase().endsWith(".html")) || (itemName.toLowerCase().endsWith(".htm")) || (itemName.toLowerCase().endsWith(".xhtml"))) {
            view.setImageResource(R.drawable.big_file_html);
        } else if ((itemName.toLowerCase().endsWith(".jpg")) || (itemName.toLowerCase().endsWith(".jpeg"))) {
            view.setImageResource(R.drawable.big_file_jpg);
        } else if (itemName.toLowerCase().endsWith(".js")) {
            view.setImageResource(R.drawable.big_file_js);
        } else if (itemName.toLowerCase().endsWith(".mov")) {
            view.setImageResource(R.drawable.big_file_mov);
        } else if (itemName.toLowerCase().endsWith(".mp3")) {
            view.setImageResource(R.drawable.big_file_mp3);
        } else if (itemName.toLowerCase().endsWith(".mp4")) {
            view.setImageResource(R.drawable.big_file_mp4);
        } else if ((itemName.toLowerCase().endsWith(".mpg")) || (itemName.toLowerCase().endsWith(".mpeg"))) {
            view.setImageResource(R.drawable.big_file_mpg);
        } else if (itemName.toLowerCase().endsWith(".pdf")) {
            view.setImageResource(R.drawable.big_file_pdf);
        } else if (itemName.toLowerCase().endsWith(".png")) {
            view.setImageResource(R.drawable.big_file_png);
        } else if ((itemName.toLowerCase().endsWith(".ppt")) || (itemName.toLowerCase().endsWith(".pptx"))) {
            view.setImageResource(R.drawable.big_file_ppt);
        } else if (itemName.toLowerCase().endsWith(".psd")) {
            view.setImageResource(R.drawable.big_file_psd);
        } else if (itemName.toLowerCase().endsWith(".rar")) {
            view.setImageResource(R.drawable.big_file_rar);
        } else if (itemName.toLowerCase().endsWith(".txt")) {
            view.setImageResource(R.drawable.big_file_txt);
        } else if (itemName.toLowerCase().endsWith(".wav")) {
            view.setImageResource(R.drawable.big_file_wav);
        } else if (itemName.toLowerCase().endsWith(".wmv")) {
            view.setImageResource(R.drawable.big_file_wmv);
        } else if ((itemName.toLowerCase().endsWith(".xls")) || (itemName.toLowerCase().endsWith(".xlr")) || (itemName.toLowerCase().endsWith(".xlxs")) || (itemName.toLowerCase().endsWith(".xlsx"))) {
            view.setImageResource(R.drawable.big_file_xls);
        } else if ((itemName.toLowerCase().endsWith(".zip")) || (itemName.toLowerCase().endsWith(".zipx"))) {
            view.setImageResource(R.drawable.big_file_zip);
        } else {
            // fileEntries is read without a null test, so the caller must pass a list with an
            // entry of four or more values at position whenever the name matches no listed
            // extension; e.g. "notes" with fourth value "folder" gets folder_b.
            if(fileEntries.get(position)[3].equals("folder") ) {
                view.setImageResource(R.drawable.folder_b);
            } else {
                // Any fourth value other than exactly "folder" gives big_file_blank.
                view.setImageResource(R.drawable.big_file_blank);
            }
        }

    }

}
