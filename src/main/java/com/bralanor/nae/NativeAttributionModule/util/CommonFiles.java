package com.bralanor.nae.NativeAttributionModule.util;

import java.io.File;

/**
 * A file named by its absolute path. Equal paths are equal files, so a set of these holds each
 * file once however often a scan found it.
 */
public class CommonFiles extends File
{
    public CommonFiles(String absolutePath)
    {
        super(absolutePath);
    }
}
