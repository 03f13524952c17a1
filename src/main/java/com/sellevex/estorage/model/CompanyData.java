/*
 * Translates folder names between the fixed English names the server uses, such as "Photo" or
 * "Company Share", and the localized names from string resources. The static translToServerFolder
 * maps a localized name to its server name. localizedFolderName does the reverse. Names with no
 * match are returned unchanged. The instance translToServerFolder only looks up the static
 * localizedMap, which all instances share, and returns null for any key it lacks.
 */
package com.sellevex.estorage.model;

import android.content.Context;

import com.afteroffice.estorage.R;

import java.util.HashMap;

public class CompanyData{
    public String CompanyShare;
    public String Private;

    public CompanyData(Context aContext){
    }

    public String translToServerFolder(String aLocalFolder){
        return localizedMap.get(aLocalFolder);
    }

    private static HashMap<String, String> localizedMap = new HashMap<String, String>();
    /**
     * aLocalFolder must not be null, because equals is called on it. The casts need unstyled
     * string resources, since getText returns a CharSequence.
     */
    public static String translToServerFolder(String aLocalFolder, Context aContext){
        String N_CompanyHome = (String) (aContext.getResources().getText(R.string.Company_HomePage));
        String N_CompanyShare = (String) (aContext.getResources().getText(R.string.Company_Share));
        String N_NetworkShare = (String) (aContext.getResources().getText(R.string.Network_Share));
        String N_Private = (String) (aContext.getResources().getText(R.string.Private));
        String N_PrivateHomePage = (String) (aContext.getResources().getText(R.string.Private_HomePage));
        String N_PublicShare = (String) (aContext.getResources().getText(R.string.Public_Share));
        String N_Photos = (String) (aContext.getResources().getText(R.string.photo_folder));
        String N_Videos = (String) (aContext.getResources().getText(R.string.video_folder));

        if(aLocalFolder.equals(N_Photos)) aLocalFolder = "Photo";
        if(aLocalFolder.equals(N_Videos)) aLocalFolder = "Video";

        // Photo and Video are separate ifs ahead of this chain, so a name already turned into
        // "Photo" is still compared with each localized name below. Example: "Fotos" becomes
        // "Photo", matches none of them, and "Photo" is returned.
        if(aLocalFolder.equals(N_CompanyHome)) aLocalFolder = "Company HomePage";
        else if(aLocalFolder.equals(N_CompanyShare)) aLocalFolder = "Company Share";
        else if(aLocalFolder.equals(N_NetworkShare)) aLocalFolder = "Network Share";
        else if(aLocalFolder.equals(N_Private)) aLocalFolder = "Private";
        else if(aLocalFolder.equals(N_PrivateHomePage)) aLocalFolder = "Private HomePage";
        else if(aLocalFolder.equals(N_PublicShare)) aLocalFolder = "Public Share";
        return aLocalFolder;
    }

    public static String localizedFolderName(String aLocalFolder, Context aContext){
        // Null maps to an empty string, not to null.
        if(aLocalFolder==null) return "";

        if(aLocalFolder.equals("Photo"))
            aLocalFolder = aContext.getString(R.string.photo_folder);
        if(aLocalFolder.equals("Video"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.video_folder));
        // Reverse of the chain in translToServerFolder: "Company Share" becomes the localized
        // Company_Share text.
        if(aLocalFolder.equals("Company HomePage"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.Company_HomePage));
        else if(aLocalFolder.equals("Company Share"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.Company_Share));
        else if(aLocalFolder.equals("Network Share"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.Network_Share));
        else if(aLocalFolder.equals("Private"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.Private));
        else if(aLocalFolder.equals("Private HomePage"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.Private_HomePage));
        else if(aLocalFolder.equals("Public Share"))
            aLocalFolder = (String) (aContext.getResources().getText(R.string.Public_Share));
        return aLocalFolder;
    }
}
