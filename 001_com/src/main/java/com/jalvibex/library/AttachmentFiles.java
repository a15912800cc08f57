/*
 * Turns the first few SDK attachments of an event into files under inputDataPath, each paired with
 * a zip source rooted at storagePath for the event archive. collectAttachments drives the work:
 * for each attachment it reserves a unique file name through nextAttachmentName,
 * createAttachmentFile and uniqueFileName, writes the data through EncryptedFiles, and wraps the
 * file in an AttachmentEntry. Name uniqueness rests on the static usedFileNames set, which
 * collectAttachments clears at the start of each call, so names are unique only within one batch.
 */
package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Processes list of SDK {@link CustomAttachment} items into files that are added to the event archive.
 */
public abstract class AttachmentFiles
{
    private static final String TAG = "j";

    // file names already taken by the current batch of attachments
    private static final HashSet usedFileNames = new HashSet<String>();

    public static final class AttachmentEntry {
        public CustomAttachment attachment;
        public ZipArchiveBuilder.ZipSource fileRecord;

        public AttachmentEntry(CustomAttachment attachment, ZipArchiveBuilder.ZipSource fileRecord) {
            this.attachment = attachment;
            this.fileRecord = fileRecord;
        }
    }

    // size limit for one attachment item (saved as a preprocessed file)
    static final long MAX_FILE_SIZE_IN_BYTES = 3 * 1024 * 1024L;
    // we allow up to 3 attachments per event
    static final int MAX_ATTACHMENTS_COUNT = 3;

    /**
     * Returns one AttachmentEntry per attachment that was written, from at most the first
     * MAX_ATTACHMENTS_COUNT items. Skipped or failing items yield no entry, so five attachments
     * can give three entries or fewer, and null input gives an empty list.
     */
    public static ArrayList collectAttachments(ArrayList attachments, String inputDataPath, String storagePath, String encryptionKey)
    {
        // Reset before the null check so each call starts naming from index 0 with no names left
        // over from the previous batch.
        usedFileNames.clear();

        ArrayList result = new ArrayList<>();
        if (attachments == null) {
            return result;
        }

        String encryptionSecret = null;
        if( !StringUtils.isNullOrEmpty( encryptionKey ) )
        {
            // A non-empty key only switches encryption on; the secret handed to EncryptedFiles is
            // the session id, and null means no encryption.
            encryptionSecret = SdkBridge.getSessionId();
        }

        int count = Math.min( attachments.size(), MAX_ATTACHMENTS_COUNT );
        for( int i = 0; i < count; ++i )
        {
            CustomAttachment attachment = (CustomAttachment)attachments.get( i );
            String rawAttachmentFileName = nextAttachmentName( i );

            try
            {
                File attachmentFile = createAttachmentFile( attachment, inputDataPath, rawAttachmentFileName );
                // The name is stored on the attachment and reserved before any data check, so it
                // stays taken for this batch even if the attachment is skipped below.
                attachment.setFileName( attachmentFile.getName() );
                usedFileNames.add( attachmentFile.getName() );

                // Sources are tried in the order bytes, string, file path, and each limit is
                // inclusive at 3 MiB (3,145,728 bytes); bytes that are present but too large fall
                // through to the string and path checks instead of skipping the item.
                if( attachment.getDataBytes() != null && attachment.getDataBytes().length <= MAX_FILE_SIZE_IN_BYTES )
                {
                    EncryptedFiles.writeEncryptedBytes( attachmentFile, attachment.getDataBytes(), encryptionSecret );
                }
                else if ( attachment.getDataString() != null && attachment.getDataString().getBytes( StandardCharsets.UTF_8 ).length <= MAX_FILE_SIZE_IN_BYTES )
                {
                    // The limit applies to the UTF-8 length, so 2,000,000 two-byte characters
                    // (4,000,000 bytes) fall through to the path check.
                    EncryptedFiles.writeEncryptedText( attachmentFile, attachment.getDataString(), encryptionSecret );
                }
                else if ( attachment.getDataFilePath() != null )
                {
                    File source = new File( attachment.getDataFilePath() );
                    if( source.isDirectory() || source.length() > MAX_FILE_SIZE_IN_BYTES )
                    {
                        // skip just this attachment
                        continue;
                    }

                    EncryptedFiles.copyEncryptedFileQuietly( source, attachmentFile, encryptionSecret );
                }
                else
                {
                    // skip just this attachment
                    continue;
                }

                ZipArchiveBuilder.ZipSource fileRecord = ZipArchiveBuilder.ZipSource.createSourceWithEntry( attachmentFile.getPath(), storagePath, null );
                result.add( new AttachmentEntry( attachment, fileRecord ) );
            }
            catch( Exception exception )
            {
                // Any failure, including one from the writers, is logged and the loop goes on, so
                // one bad attachment does not drop the others.
                Logger.logError( TAG, "getAttachmentFilePaths() method failed for attachment with path: " +
                        attachment.getFileName( rawAttachmentFileName ), exception );
            }
        }

        return result;
    }

    /**
     * Generating a unique (not colliding with other attachment names) a raw file name for attachment
     */
    private static String nextAttachmentName( int index )
    {
        // Starts at the loop index and counts up until a free name is found, e.g. index 1 with
        // attachment_1 taken and attachment_2 free returns attachment_2.
        String outFileName = StringUtils.format2( "attachment_{0}", String.valueOf( index ) );
        while( usedFileNames.contains( outFileName ) )
        {
            index++;
            outFileName = StringUtils.format2( "attachment_{0}", String.valueOf( index ) );
        }
        return outFileName;
    }

    /**
     * Generating a full file name being stored inside the archive.
     * We need it for a very special case to handle collisions between custom attachment names.
     */
    private static String uniqueFileName( String fileName )
    {
        // A free name is kept unchanged; otherwise a counter from 0 is added before the extension,
        // e.g. report.txt taken gives report_0.txt, then report_1.txt if that is taken too.
        if( !usedFileNames.contains( fileName ) )
        {
            return fileName;
        }
        String rawFileName = PathUtils.getBaseName( fileName );
        String ext = PathUtils.getExtension( fileName );

        int counter = 0;
        String result = appendExtension(
                StringUtils.format2( "{0}_{1}", rawFileName, String.valueOf(counter) ), ext );

        while( usedFileNames.contains( result ) )
        {
            counter++;
            result = appendExtension(
                    StringUtils.format2( "{0}_{1}", rawFileName, String.valueOf(counter) ), ext );
        }

        return result;
    }

    private static String appendExtension( String name, String ext )
    {
        if( !StringUtils.isNullOrEmpty( ext ) )
        {
            name += "." + ext;
        }
        return name;
    }

    /**
     * Requesting file for caching the attachment data.
     */
    private static File createAttachmentFile( CustomAttachment attachment, String inputDataPath, String attachmentNameWithoutExtension )
    {
        try
        {
            // The attachment picks the name, with the raw name passed in as a default, and clashes
            // with names already reserved in this batch are then resolved.
            String attachmentFileName = attachment.getFileName( attachmentNameWithoutExtension );
            attachmentFileName = uniqueFileName( attachmentFileName );
            return new File( PathUtils.concat( inputDataPath, attachmentFileName ) );
        }
        catch ( Exception exception )
        {
            // On any failure the raw name is used without the uniqueness check.
            return new File( PathUtils.concat( inputDataPath, attachmentNameWithoutExtension ) );
        }
    }
}
