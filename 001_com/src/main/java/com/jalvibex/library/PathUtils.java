package com.jalvibex.library;

import java.io.File;

public abstract class PathUtils {
    public final static String EXTENSION_SEPARATOR = Character.toString('.');

    static boolean isSystemWindows() {
        return SYSTEM_SEPARATOR == '\\';
    }


    public static String concat(String basePath, String fullFileNameToAdd)
    {
        int prefix = getPrefixLength(fullFileNameToAdd);

        if (prefix < 0) {
            return null;
        }

        if (prefix > 0) {
            return normalize(fullFileNameToAdd);
        }

        if (basePath == null) {
            return null;
        }

        int len = basePath.length();

        if (len == 0) {
            return normalize(fullFileNameToAdd);
        }

        char ch = basePath.charAt(len - 1);

        if (isSeparator(ch)) {
            return normalize(basePath + fullFileNameToAdd);
        }

        return normalize(basePath + '/' + fullFileNameToAdd);
    }

    /**
     * The system separator character.
     */
    private final static char        SYSTEM_SEPARATOR           = File.separatorChar;

    /**
     * The other separator character.
     */
    private static char        OTHER_SEPARATOR;

    static {
        if (isSystemWindows()) {
            OTHER_SEPARATOR = '/';
        } else {
            OTHER_SEPARATOR = '\\';
        }
    }

    /**
     * Checks if the character is a separator.
     *
     * @param ch  the character to check
     * @return true if it is a separator character
     */
    private static boolean isSeparator(final char ch) {
        return ch == '/' || ch == '\\';
    }

    /**
     * Normalize the path the suppress sequences like "path/../dir" to "dir".
     *
     * Normalization is a String-only; this function does not look at the filesystem for
     * symlinks, so if the use of symlinks in the supplied path "messes up" the normalization
     * calculation result will not be correct.
     *
     * @param filename  the filename to normalize, null returns null
     * @return the normalized filename, or null if invalid
     */
    public static String normalize(final String filename) {
        return normalizeInternal(filename, SYSTEM_SEPARATOR, true);
    }

    /**
     * Gets the prefix length of a full filename.
     * A prefix length includes the first slash in the full filename
     * if applicable. Thus, it is possible that the length returned is greater
     * than the length of the input string.
     *
     * @param file the filename to find the prefix in, null returns -1
     *
     * @return the length of the prefix, -1 if invalid or null
     *
     */
    public static int getPrefixLength(final String file) {
        if (file == null) {
            return -1;
        }
        final int len = file.length();
        if (len == 0) {
            return 0;
        }
        char ch0 = file.charAt(0);
        if (ch0 == ':') {
            return -1;
        }
        if (len == 1) {
            if (ch0 == '~') {
                return 2;
            }
            return isSeparator(ch0) ? 1 : 0;
        }

        if(ch0 == '~') {
            int posUnix = file.indexOf('/', 1);
            int posWin = file.indexOf('\\', 1);

            if (posUnix == -1 && posWin == -1) {
                return len + 1;
            }

            if(posUnix == -1) {
                posUnix = posWin;
            }

            if(posWin == -1) {
                posWin = posUnix;
            }

            return Math.min(posUnix, posWin) + 1;
        }

        char ch1 = file.charAt(1);
        if (ch1 == ':') {
            ch0 = Character.toUpperCase(ch0);
            if (ch0 >= 'A' && ch0 <= 'Z') {
                if (len != 2 && isSeparator(file.charAt(2))) {
                    return 3;
                }
                return 2;
            }
            return -1;

        } else if (isSeparator(ch0) && isSeparator(ch1)) {
            int posUnix = file.indexOf('/', 2);
            int posWin = file.indexOf('\\', 2);

            if ((posUnix == -1 && posWin == -1) || posUnix == 2 || posWin == 2) {
                return -1;
            }

            if(posUnix == -1) {
                posUnix = posWin;
            }

            if(posWin == -1) {
                posWin = posUnix;
            }

            return Math.min(posUnix, posWin) + 1;
        } else {
            if (isSeparator(ch0)) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Normalize the path the suppress sequences like "path/../dir" to "dir".
     *
     * @param filename  the filename to normalize, null returns null
     * @param systemSeparator The system separator character.
     * @param keepSeparator  true to keep the final separator
     * @return the normalized filename, or null if invalid
     */
    private static String normalizeInternal(final String filename, final char systemSeparator, final boolean keepSeparator) {
        if (filename == null) {
            return null;
        }

        checkNoNullByte(filename);

        int size = filename.length();

        if (size == 0) {
            return filename;
        }
        final int prefix = getPrefixLength(filename);
        if (prefix < 0) {
            return null;
        }

        final char[] array = new char[size + 2];  // +1 for possible extra slash, +2 for arraycopy

        filename.getChars(0, filename.length(), array, 0);

        // fix separators throughout
        final char otherSeparator = systemSeparator == SYSTEM_SEPARATOR ? OTHER_SEPARATOR : SYSTEM_SEPARATOR;

        for (int i = 0; i < array.length; i++) {
            if (array[i] == otherSeparator) {
                array[i] = systemSeparator;
            }
        }

        // add extra separator on the end to simplify beneath loops
        boolean lastIsDirectory = true;
        if (array[size - 1] != systemSeparator) {
            array[size++] = systemSeparator;
            lastIsDirectory = false;
        }

        // adjoining slashes
        for (int i = prefix + 1; i < size; i++) {
            if (array[i] == systemSeparator && array[i - 1] == systemSeparator) {
                System.arraycopy(array, i, array, i - 1, size - i);
                size--;
                i--;
            }
        }

        // dot slash
        for (int i = prefix + 1; i < size; i++) {
            if (array[i] == systemSeparator && array[i - 1] == '.' &&
                    (i == prefix + 1 || array[i - 2] == systemSeparator)) {
                if (i == size - 1) {
                    lastIsDirectory = true;
                }
                System.arraycopy(array, i + 1, array, i - 1, size - i);
                size -= 2;
                i--;
            }
        }

        // double dot slash
        outer:
        for (int i = prefix + 2; i < size; i++) {
            if (array[i] == systemSeparator && array[i - 1] == '.' &&
                    array[i - 2] == '.' && (i == prefix + 2 || array[i - 3] == systemSeparator)) {
                if (i == prefix + 2) {
                    return null;
                }
                if (i == size - 1) {
                    lastIsDirectory = true;
                }
                int j;
                for (j = i - 4 ; j >= prefix; j--) {
                    if (array[j] == systemSeparator) {
                        // remove b/../ from a/b/../c
                        System.arraycopy(array, i + 1, array, j + 1, size - i);
                        size -= i - j;
                        i = j + 1;
                        continue outer;
                    }
                }
                // remove a/../ from a/../c
                System.arraycopy(array, i + 1, array, prefix, size - i);
                size -= i + 1 - prefix;
                i = prefix + 1;
            }
        }

        if (size <= 0) {  // should never be less than 0
            return "";
        }
        if (size <= prefix) {  // should never be less than prefix
            return new String(array, 0, size);
        }
        if (lastIsDirectory && keepSeparator) {
            return new String(array, 0, size);  // keep trailing separator
        }
        return new String(array, 0, size - 1);  // lose trailing separator
    }

    private static void checkNoNullByte(final String name) {
        final int length = name.length();
        for (int i = 0; i < length; i++) {
            if (name.charAt(i) == '\u0000') {
                throw new IllegalArgumentException("Null byte present in file/path name. There are no "
                        + "known legitimate use cases for such data, but several injection attacks may use it");
            }
        }
    }

    /**
     * Gets the name minus the path from a full filename.
     * <pre>
     *   PathUtils.getName(null) = null
     *   PathUtils.getName("") = ""
     *   PathUtils.getName("a/b/c.txt") = "c.txt"
     *   PathUtils.getName("a.txt") = "a.txt"
     *   PathUtils.getName("a/b/c") = "c"
     *   PathUtils.getName("a/b/c/") = ""
     * </pre>
     * <p/>
     * The text after the last forward or backslash is returned.
     *
     * @param fullFileName  the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists
     * @throws IllegalArgumentException Thrown if the parameter contains a null byte.
     */
    public static String getName(String fullFileName) {
        if (fullFileName == null) {
            return null;
        }
        checkNoNullByte(fullFileName);
        return fullFileName.substring(indexOfLastSeparator(fullFileName) + 1);
    }

    /**
     * Returns the index of the last directory separator character.
     * <p/>
     * This method will handle a file in either Unix or Windows format.
     * The position of the last forward or backslash is returned.
     * <p/>
     * The output will match the input on Unix or Windows.
     *
     * @param fullFileName  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there is no such character
     */
    public static int indexOfLastSeparator(final String fullFileName) {
        if(fullFileName == null) {
            return -1;
        }

        return Math.max(fullFileName.lastIndexOf('/'), fullFileName.lastIndexOf('\\'));
    }

    /**
     * Gets the extension of a filename.
     * <p/>
     * This method returns the textual part of the filename after the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     *   PathUtils.getExtension(null) = null
     *   PathUtils.getExtension("") = ""
     *   PathUtils.getExtension("README") = ""
     *   PathUtils.getExtension("template.txt") = "txt"
     *   PathUtils.getExtension("a/b/c.jpg") = "jpg"
     *   PathUtils.getExtension("a.b/c") = ""
     *   PathUtils.getExtension("a.b/c.txt") = "txt"
     * </pre>
     *
     * @param fullFileName  the filename to retrieve the extension of.
     * @return the extension of the file or an empty string if none exists or {@code null}
     * if the filename is {@code null}.
     */
    public static String getExtension(final String fullFileName) {
        if (fullFileName == null) {
            return null;
        }
        final int index = indexOfExtension(fullFileName);
        if (index == -1) {
            return "";
        } else {
            return fullFileName.substring(index + 1);
        }
    }

    /**
     * Returns the index of the last extension separator character, which is a dot.
     * <p/>
     * This method also checks that there is no directory separator after the last dot.
     * To do this it uses {@link #indexOfLastSeparator(String)} which will
     * handle a file in either Unix or Windows format.
     * <p/>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param fullFileName  the filename to find the last path separator in, null returns -1
     * @return the index of the last separator character, or -1 if there is no such character
     */
    public static int indexOfExtension(final String fullFileName) {
        if (fullFileName == null) {
            return -1;
        }
        final int extensionPos = fullFileName.lastIndexOf('.');
        final int lastSeparator = indexOfLastSeparator(fullFileName);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    /**
     * Gets the base name, minus the full path and extension, from a full filename.
     * <p/>
     * This method will handle a file in either Unix or Windows format.
     * The text after the last forward or backslash and before an extension is returned.
     * <pre>
     *   PathUtils.getBaseName(null) = null
     *   PathUtils.getBaseName("") = ""
     *   PathUtils.getBaseName("a/b/c.txt") = "c"
     *   PathUtils.getBaseName("a.txt") = "a"
     *   PathUtils.getBaseName("a/b/c") = "c"
     * </pre>
     *
     * @param fullFileName  the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists
     * @throws IllegalArgumentException Thrown if the parameter contains a null byte.
     */
    public static String getBaseName(final String fullFileName) {
        return removeExtension(getName(fullFileName));
    }

    /**
     * Removes the extension from a filename.
     * <p/>
     * This method returns the textual part of the filename before the last dot.
     * There must be no directory separator after the dot.
     * <pre>
     *   PathUtils.removeExtension(null)         = null
     *   PathUtils.removeExtension("")           = ""
     *   PathUtils.removeExtension("README")     = "README"
     *   PathUtils.removeExtension("abc/README") = "abc/README"
     *   PathUtils.removeExtension("template.txt") = "template"
     *   PathUtils.removeExtension("a.b/c")      = "a.b/c"
     *   PathUtils.removeExtension("a.b/c.txt")  = "a.b/c"
     * </pre>
     *
     * @param fullFileName  the filename to query, null returns null
     * @return the name of the file without the extension, null if null String input
     * @throws IllegalArgumentException Thrown if the parameter contains a null byte.
     */
    public static String removeExtension(final String fullFileName) {
        if (fullFileName == null) {
            return null;
        }
        checkNoNullByte(fullFileName);
        final int index = indexOfExtension(fullFileName);
        if (index == -1) {
            return fullFileName;
        } else {
            return fullFileName.substring(0, index);
        }
    }

    /**
     * Gets the part of the path name up to the last separator, including the
     * prefix and that separator (the folder of a file: "/a/b/c.txt" gives "/a/b/").
     * <p/>
     * This method will handle a file in either Unix or Windows format.
     * An empty string is returned if there is no separator.
     * <pre>
     *   PathUtils.getFirstSegment(null) = null
     *   PathUtils.getFirstSegment("") = ""
     *   PathUtils.getFirstSegment("a/b/c.txt") = "a/b/"
     *   PathUtils.getFirstSegment("a") = ""
     * </pre>
     *
     * @param fullFileName  the filename to query, null returns null
     * @return the path up to the last separator, an empty string if
     *         there is none, or null if the argument is null or invalid
     */
    public static String getFirstSegment(final String fullFileName) {
        return getLeadingSegments(fullFileName, 1);
    }

    /**
     * Gets the part of the path name from the prefix up to the last separator
     * index plus the given count.
     *
     * @see #getFirstSegment(String)
     *
     * @param fullFileName  the filename to query, null returns null
     * @param count         the offset added to the last separator index to get the end
     * @return the selected part of the path name, an empty string if there is no
     *         separator or nothing to return, or null if the argument is null or invalid
     */
    private static String getLeadingSegments(final String fullFileName, final int count) {
        if (fullFileName == null) {
            return null;
        }

        int index;
        final int prefix = getPrefixLength(fullFileName);
        if (prefix < 0) {
            return null;
        }

        final int lastSeparator = indexOfLastSeparator(fullFileName);

        index = lastSeparator + count;

        if (prefix >= fullFileName.length() || lastSeparator < 0 || prefix >= index) {
            return "";
        }

        String segments = fullFileName.substring(0, index);
        checkNoNullByte(segments);
        return segments;
    }

    /**
     * Gets the full path minus the last segment of the path name, including
     * the trailing separator.
     * <p/>
     * This method will handle a file in either Unix or Windows format.
     * The text before the last forward or backslash is returned.
     * <p/>
     * The output will be the same irrespective of the machine that the code is running on.
     * <pre>
     *   PathUtils.getParent(null)                         = null
     *   PathUtils.getParent("abc")                        = ""
     *   PathUtils.getParent("a/b/c.txt")                  = "a/b/"
     *   PathUtils.getParent("a/b/c/")                     = "a/b/c/"
     *   PathUtils.getParent("//server/share/folder/file") = "//server/share/folder/"
     *   PathUtils.getParent("C:/a/b/c.txt")               = "C:/a/b/"
     * </pre>
     * <p/>
     *
     * @param fullFileName  the filename
     * @return the parent of the path name with the trailing separator,
     *         the prefix if no directory separator was found, or null if invalid
     */
    public static String getParent(final String fullFileName) {
        return doGetParent(fullFileName, true);
    }

    /**
     * Doesn't add trailing separator if includeSeparator == false
     */
    private static String doGetParent(final String fullFileName, boolean includeSeparator) {
        if (fullFileName == null) {
            return null;
        }

        final int prefix = getPrefixLength(fullFileName);

        if (prefix < 0) {
            return null;
        }

        if (prefix >= fullFileName.length()) {
            if (includeSeparator)
                return getRootPath(fullFileName);
            else
                return fullFileName;
        }

        int index = indexOfLastSeparator(fullFileName);

        if (index < 0) {
            return fullFileName.substring(0, prefix);
        }

        index = index + (includeSeparator ? 1 : 0);

        if (index == 0) {
            index++;
        }

        return fullFileName.substring(0, index);
    }

    public static String getRootPath(final String fullFileName) {
        if (null == fullFileName) {
            return null;
        }

        final int prefix = getPrefixLength(fullFileName);

        if (prefix < 0) {
            return null;
        }

        if (prefix > fullFileName.length()) {
            String newFullFileName = fullFileName + '/';

            checkNoNullByte(newFullFileName);

            return newFullFileName;
        }

        String retVal = fullFileName.substring(0, prefix);

        checkNoNullByte(retVal);

        return retVal;
    }
}
