package com.ixlator.android.media.auxiliary;

public class RecordingParamsAC
{

    /**
     * file type enum value for recording
     */
    public int fileType;
    public int maxFileSize; //in bytes;
    public int appendToFile;
    public String pathFile1;
    public String pathFile2;
    public int recordToSingleFile;


}
