/*
 * Static helpers for arrays, recording lists and folder trees. The array helpers copy into a
 * target array that the caller has already sized, so callers must allocate the right length first.
 * The folder helpers walk the tree recursively through getSubFolders, either flattening it in
 * pre-order or building a stack path down to a given folder. Recordings are matched by program id.
 */
package privirel.ng.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import privirel.model.Utility;
import privirel.ng.data.rapi.Recording;

public class DataTools {

    /**
     * target must hold at least source.length + 1 slots; the new element goes right after the
     * copied ones, or at index 0 when source is null.
     */
    public static <T> void addElement(T[] source, T[] target, T elementToAdd) {
        if (source != null) {
            System.arraycopy(source, 0, target, 0, source.length);
            target[source.length] = elementToAdd;
        } else {
            target[0] = elementToAdd;
        }
    }

    /**
     * Depth-first search that pushes the match first and then each ancestor while unwinding, so
     * the root ends on top. For root > A > B, finding B pushes B, A, root, and popping yields
     * root, A, B. Returns null and pushes nothing when the folder is not found.
     */
    private static Folder findFolderPath(Folder folderToFind, Folder currentFolder,
            Stack<Folder> pathStack) {
        if (Utility.equals(Long.valueOf(currentFolder.getId()), Long.valueOf(folderToFind.getId()))) {
            pathStack.push(currentFolder);
            return currentFolder;
        }

        /* If the current folder HAS a sub-folder which matches, add it to the stack too */
        Folder[] subFolders = currentFolder.getSubFolders();
        if (subFolders != null) {
            for (int i = 0; i < subFolders.length; i++) {
                Folder found = findFolderPath(folderToFind, subFolders[i], pathStack);
                if (found != null) {
                    pathStack.push(currentFolder);
                    return found;
                }
            }
        }
        return null;
    }

    public static List<Folder> flattenFolderHierarchy(Folder folderTree, boolean removeSubFolders) {
        if (folderTree == null) {
            return null;
        }
        ArrayList<Folder> folderList = new ArrayList<Folder>();
        flattenFolderHierarchy(folderTree, folderList, removeSubFolders);
        return folderList;
    }

    private static void flattenFolderHierarchy(Folder folderTree, List<Folder> folderList,
            boolean removeSubFolders) {
        folderList.add(folderTree);
        Folder[] subFolders = folderTree.getSubFolders();
        if (subFolders != null) {
            for (int i = 0; i < subFolders.length; i++) {
                flattenFolderHierarchy(subFolders[i], folderList, removeSubFolders);
            }
        }
        // Cleared only after the children were visited, so the recursion has already read them;
        // with true, the returned list holds folders with no sub-folders left.
        if (removeSubFolders) {
            folderTree.setSubFolders(null);
        }
    }

    public static int getFolderIndexById(Long folderId, List<Folder> folderList) {
        for (int i = 0; i < folderList.size(); i++) {
            if (Utility.equals(folderId, Long.valueOf(folderList.get(i).getId()))) {
                return i;
            }
        }
        return -1;
    }

    public static long[] getIds(List<Recording> recordings) {
        int numberOfRecordings = recordings.size();
        long[] recordingIds = new long[numberOfRecordings];
        for (int i = 0; i < numberOfRecordings; i++) {
            recordingIds[i] = recordings.get(i).getProgramId();
        }
        return recordingIds;
    }

    public static long[] getIds(Recording[] recordings) {
        return getIds(Arrays.asList(recordings));
    }

    /**
     * Returns an empty stack when folder is not under rootFolder.
     */
    public static Stack<Folder> getPathToFolder(Folder rootFolder, Folder folder) {
        Stack<Folder> folderStack = new Stack<Folder>();
        findFolderPath(folder, rootFolder, folderStack);
        return folderStack;
    }

    public static int getRecordingIndexById(long programId, List<Recording> recordings) {
        int numberOfRecordings = recordings.size();
        for (int i = 0; i < numberOfRecordings; i++) {
            if (programId == recordings.get(i).getProgramId()) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isRootFolder(Folder folder) {
        // A root folder needs both id 0 and folder type 0.
        return (folder != null && isRootFolderId(folder.getId()) && folder.getFolderType() == 0);
    }

    public static boolean isRootFolderId(Long folderId) {
        return Utility.equals(folderId, Long.valueOf(0L));
    }

    /**
     * target must be exactly one element shorter than source; the elements after indexToRemove
     * shift down by one.
     */
    public static <T> void removeElement(T[] source, T[] target, int indexToRemove) {
        System.arraycopy(source, 0, target, 0, indexToRemove);
        System.arraycopy(source, indexToRemove + 1, target, indexToRemove, target.length
                - indexToRemove);
    }

    /**
     * Keeps, in order, each element that Utility.equals does not match to elementToRemove. target
     * must be large enough for the kept elements, and any extra tail slots are left untouched.
     */
    public static <T> void removeElement(T[] source, T[] target, T elementToRemove) {
        int targetIndex = 0;
        for (int i = 0; i < source.length; i++) {
            if (!Utility.equals(source[i], elementToRemove)) {
                target[targetIndex] = source[i];
                targetIndex++;
            }
        }
    }

    public static void sortFoldersByName(Folder[] folders) {
        Arrays.sort(folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder folder1, Folder folder2) {
                String name1 = folder1.getName(null);
                String name2 = folder2.getName(null);
                // If either name is null, the pair compares as equal; otherwise the names are
                // compared ignoring case.
                return ((name1 != null && name2 != null) ? name1.compareToIgnoreCase(name2) : 0);
            }
        });
    }
}
