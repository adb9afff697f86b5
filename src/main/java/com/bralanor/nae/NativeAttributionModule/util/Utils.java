/*
 * Holds static helpers: a process-wide channel id, a probe for a binary in fixed directories, a
 * Uri rebuilder that adds a path segment and query parameters, and a search for APK files whose
 * package name matches a given one. The APK search fans out over several storage roots through
 * getFiles. getFiles flattens each tree with getAllFilesInDirectory and filters the result. The
 * combined list is then put through a HashSet of CommonFiles.
 */
package com.bralanor.nae.NativeAttributionModule.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Utils
{
    public static boolean isPlayCircle = false;
    /**
     * This is mutable static state shared by the whole process. getChannelId returns null until
     * setChannelId has been called.
     */
    public static String mChannelId = null;

    public static String getChannelId()
    {
        return mChannelId;
    }

    public static void setChannelId(String channelId)
    {
        mChannelId = channelId;
    }

    /**
     * Stops at the first directory holding binaryName.
     */
    public static boolean findBinary(final String binaryName)
    {
        boolean found = false;
        // Each entry ends in a slash, so the name is joined directly, for example "/system/xbin/"
        // + "su". Only existence is tested.
        String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
        for (String place : places)
        {
            File file = new File(place + binaryName);
            if (file.exists())
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public static Uri getURIWithAdditionalParams(Uri oldUri, String nextPath, Map<String, String> params)
    {

        Set<String> names = oldUri.getQueryParameterNames();
        // encodedPath replaces the path that appendEncodedPath set just before it, so the
        // builder's path ends up equal to the old path.
        Uri.Builder builder = new Uri.Builder().scheme(oldUri.getScheme()).encodedAuthority(oldUri.getEncodedAuthority())
                .appendEncodedPath(oldUri.getEncodedPath()).encodedPath(oldUri.getEncodedPath());

        if (!TextUtils.isEmpty(nextPath))
            builder.appendEncodedPath(nextPath);
        for (String name : names)
            builder.appendQueryParameter(name, oldUri.getQueryParameter(name));
        if (params != null && params.size() > 0)
        {
            for (String key : params.keySet())
                builder.appendQueryParameter(key, params.get(key));
        }

        return builder.build();
    }

    /**
     * Scans five roots one after another. The returned list follows HashSet iteration order, not
     * scan order.
     */
    public static List<File> getAllApkFilesWithPackageName(Context context, String packageName, String ignoreFilesStartingWith,
            String ignoreFilesEndingWith)
    {
        List<File> files = new ArrayList<File>();
        files.addAll(getFiles(context, new File(Environment.getRootDirectory().toString()), packageName, ignoreFilesStartingWith,
                ignoreFilesEndingWith));
        files.addAll(getFiles(context, new File(Environment.getExternalStorageDirectory().toString()), packageName, ignoreFilesStartingWith,
                ignoreFilesEndingWith));
        files.addAll(getFiles(context, new File(Environment.getDownloadCacheDirectory().toString()), packageName, ignoreFilesStartingWith,
                ignoreFilesEndingWith));
        files.addAll(getFiles(context, new File(Environment.getDataDirectory().toString()), packageName, ignoreFilesStartingWith,
                ignoreFilesEndingWith));
        files.addAll(getFiles(context,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()), packageName,
                ignoreFilesStartingWith, ignoreFilesEndingWith));
        Set<CommonFiles> setOfFiles = new HashSet<CommonFiles>();
        for (File file : files)
        {
            setOfFiles.add(new CommonFiles(file.getAbsolutePath()));
        }
        return new ArrayList<File>(setOfFiles);
    }

    // get files from directory which contains a proper apk File
    public static List<File> getFiles(Context context, File file, String packageName, String ignoreFilesStartingWith,
            String ignoreFilesEndingWith)
    {
        Iterator<File> iterator;

        // The list holds only non-directories, because subdirectories have already been expanded.
        // The loop below removes entries in place through the iterator.
        List<File> filesList = getAllFilesInDirectory(file);
        PackageManager pm = context.getPackageManager();

        for (iterator = filesList.iterator(); iterator.hasNext();)
        {
            File aFile = iterator.next();
            // if it is a directory remove it from list
            if (aFile.isDirectory())
            {
                iterator.remove();
            }
            else
                // if it is a file but not a **.apk file remove it
                if (!aFile.getName().endsWith("apk"))
                {
                    iterator.remove();
                }
                else
                {
                    // get the package info for this file if it is valid
                    PackageInfo pckgInfo = pm.getPackageArchiveInfo(aFile.getAbsolutePath(), 0);
                    // getPackageArchiveInfo returns null for a file it cannot parse as a package
                    // archive. An empty packageName therefore removes every file.
                    if (pckgInfo != null && !TextUtils.isEmpty(pckgInfo.packageName) && !TextUtils.isEmpty(packageName)
                            && pckgInfo.packageName.equals(packageName))
                    {
                        // A non-null ignoreFilesStartingWith keeps only names that start with it.
                        // For example, with "base", "base.apk" stays and "app.apk" is removed. The
                        // suffix test runs only when the prefix test keeps the file.
                        if (ignoreFilesStartingWith != null && !aFile.getName().startsWith(ignoreFilesStartingWith))
                        {
                            iterator.remove();
                        }
                        else if (ignoreFilesEndingWith != null && !aFile.getName().endsWith(ignoreFilesEndingWith))
                        {
                            iterator.remove();
                        }
                    }
                    else
                    {
                        iterator.remove();
                    }

                }
        }

        return filesList;
    }

    // get All the files and directories in a directory so that read them one by one
    private static List<File> getAllFilesInDirectory(File mainFile)
    {
        List<File> finalList = new ArrayList<File>();
        // check valid Directory
        if (mainFile != null && mainFile.exists() && mainFile.isDirectory())
        {
            // check if it has containing files or directories
            File[] containingFiles = mainFile.listFiles();
            if (containingFiles != null && containingFiles.length != 0)
            {
                finalList.addAll(Arrays.asList(containingFiles));
                // Files from subdirectories are collected in a separate list and appended after
                // the loop. Adding them to finalList during iteration would throw
                // ConcurrentModificationException. As a result, nested files come after top-level
                // ones.
                List<File> tempList = new ArrayList<File>();
                for (Iterator<File> iterator = finalList.iterator(); iterator.hasNext();)
                {
                    File tempFile = iterator.next();
                    if (tempFile.isDirectory())
                    {
                        tempList.addAll(getAllFilesInDirectory(tempFile));
                        iterator.remove();
                    }
                }
                finalList.addAll(tempList);
            }
        }
        return finalList;
    }
    

}
