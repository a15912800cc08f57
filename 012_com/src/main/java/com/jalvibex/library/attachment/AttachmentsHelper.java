/*
 * Writes up to three caller-supplied attachments into a folder as files no larger than 1 MiB. For
 * each file written, it returns the disk path paired with a path inside a zip archive. A static
 * set of result names is cleared at the start of each getAttachmentFilePaths call and filled as
 * the call proceeds. getAttachmentDefaultName and getUniqueFileName both read that set, so no two
 * files in one call share a name. A failure on one attachment is logged and skipped, and the
 * remaining attachments are still processed.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ZipHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AttachmentsHelper {
    private static final int MAX_ATTACHMENT_COUNT = 3;
    private static final long MAX_ATTACHMENT_SIZE = 1 * 1024 * 1024; // 1 MiB
    static final int MAX_FILE_NAME_LENGTH = 127;

    private static final String sLogTag = AttachmentsHelper.class.getSimpleName();

    /**
     * Holds the names handed out during the current call, including names of attachments whose
     * data was then not written.
     */
    private static final HashSet<String> mResultFileNames = new HashSet<>();

    public static class AttachmentInfo {
        public CustomAttachment Attachment;
        public com.jalvibex.library.util.ZipHelper.Path Path;

        public AttachmentInfo(CustomAttachment attachment, com.jalvibex.library.util.ZipHelper.Path path) {
            Attachment = attachment;
            Path = path;
        }
    }

    private AttachmentsHelper() {
    }

    /**
     * Attachments beyond the third are ignored. The returned list can be shorter than the number
     * processed, because an attachment is left out when none of its sources fits the limit or when
     * writing throws.
     */
    public static ArrayList<AttachmentInfo> getAttachmentFilePaths(ArrayList<CustomAttachment> attachments,
            String folderPath, String pathInArchive) {
        mResultFileNames.clear();
        ArrayList<AttachmentInfo> resultList = new ArrayList<>();
        int count = Math.min(attachments.size(), MAX_ATTACHMENT_COUNT);

        for (int i = 0; i < count; i++) {
            CustomAttachment attachment = attachments.get(i);

            // Computed before the try so the catch block can still use it when logging.
            String defaultAttachmentName = getAttachmentDefaultName(i);

            try {
                File resultFile = getResultFile(attachment, folderPath, defaultAttachmentName);

                // The attachment keeps the result file name, which differs from the original one
                // when several attachments have the same name.
                attachment.setFileName(resultFile.getName());
                // Recorded before any data is written, so the name stays reserved even if the
                // attachment is dropped further down.
                mResultFileNames.add(resultFile.getName());

                boolean addToResultList = false;

                // The first source that is present and within the limit wins: bytes, then string,
                // then file. A string counts by its encoded bytes.
                if(attachment.getDataBytes() != null && attachment.getDataBytes().length <= MAX_ATTACHMENT_SIZE) {
                    FileUtils.writeByteArrayToFile(resultFile, attachment.getDataBytes(), false);
                    addToResultList = true;
                } else if(attachment.getDataString() != null && attachment.getDataString().getBytes(Charset.defaultCharset()).length <= MAX_ATTACHMENT_SIZE) {
                    FileUtils.writeStringToFile(resultFile, attachment.getDataString(), Charset.defaultCharset(), false);
                    addToResultList = true;
                } else if(attachment.getDataFilePath() != null) {
                    File attachmentFile = new File(attachment.getDataFilePath());

                    // A directory is skipped. A missing path reports length 0 and passes this
                    // check; copyFile then throws, and the catch below logs it.
                    if(attachmentFile.isDirectory() == false && attachmentFile.length() <= MAX_ATTACHMENT_SIZE) {
                        FileUtils.copyFile(attachmentFile, resultFile);
                        addToResultList = true;
                    }
                }

                if(addToResultList) {
                    com.jalvibex.library.util.ZipHelper.Path resultPath = new com.jalvibex.library.util.ZipHelper.Path(
                            resultFile.getPath(), pathInArchive);
                    resultList.add(new AttachmentInfo(attachment, resultPath));
                }
            } catch (Exception e) {
                LogWrapper.logException(sLogTag, "getAttachmentFilePaths() method failed for attachment with path: "
                        + attachment.getFileName(defaultAttachmentName), e, Scope.Generation);
            }
        }

        return resultList;
    }

    // Get default attachment name (without extension), which will be used if original name
    // is not defined.
    private static String getAttachmentDefaultName(int attachmentIndex) {
        // Starts at the attachment's own index and counts up until the name is free. For example,
        // index 1 with "attachment_1" already taken gives "attachment_2". The set holds full file
        // names, so only a taken name without an extension can match here.
        int index = attachmentIndex;
        String result;

        while (true) {
            result = MessageFormat.format("attachment_{0}", index);

            if(mResultFileNames.contains(result) == false) {
                break;
            }

            index++;
        }

        return result;
    }

    // Creates unique name for attachment, because several attachments with the same name
    // can't be placed in the same zip archive.
    private static String getUniqueFileName(String attachmentInputFileName) {
        String result = attachmentInputFileName;

        if(mResultFileNames.contains(result) == false) {
            return result;
        }

        // The suffix goes before the extension. A second "log.txt" becomes "log_0.txt" and a third
        // "log_1.txt". For "a.tar.gz", only "gz" counts as the extension, giving "a.tar_0.gz".
        String baseName = FilenameUtils.getBaseName(attachmentInputFileName);
        String extension = FilenameUtils.getExtension(attachmentInputFileName);
        int index = 0;

        while (true) {
            String newBaseName = MessageFormat.format("{0}_{1}", baseName, index);
            result = getFileName(newBaseName, extension);

            if(mResultFileNames.contains(result) == false) {
                break;
            }

            index++;
        }

        return result;
    }

    private static String getFileName(String baseName, String extension) {
        // A null or empty extension returns the bare base name, with no trailing dot.
        return  StringUtils.isNullOrEmpty(extension) ? baseName : baseName + "." + extension;
    }

    private static File getResultFile(CustomAttachment attachment, String folderPath, String defaultAttachmentName) {
        try {
            String originalName = attachment.getFileName(defaultAttachmentName);

            String resultName = getUniqueFileName(originalName);

            return new File(FilenameUtils.concat(folderPath, resultName));
        } catch (Exception ignore) {
            // If building the unique name fails for any reason, this falls back to the default
            // name in the same folder.
            return new File(FilenameUtils.concat(folderPath, defaultAttachmentName));
        }
    }
}
