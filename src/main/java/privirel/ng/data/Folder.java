/*
 * Folder tree node for recordings: each Folder holds an id, a name, a pin-lock flag, three
 * recording counters and an optional array of child folders, so one root instance describes a
 * whole hierarchy. Instances come from Gson deserialization (the locked and folders keys are
 * renamed), the copy constructor, createPredefinedFolder for the special negative-typed views, or
 * a Parcel. Recursive methods walk the child arrays to find a folder by id or to total recordings
 * across the subtree. The Parcel constructor and writeToParcel must keep the same field order, and
 * negative ids double as folder type codes.
 */
package privirel.ng.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

import privirel.model.Utility;

public class Folder implements Parcelable {
    private long id;
    private String name;

    @SerializedName("locked")
    private boolean pinProtected;
    private int recordingsCount;
    private int newRecordingsCount;
    private int ongoingRecordingsCount;

    /**
     * Null when the JSON has no folders key and for predefined folders, so every reader checks for
     * null before iterating.
     */
    @SerializedName("folders")
    private Folder[] subFolders;
    /**
     * Starts as REGULAR_FOLDER; the long constructor, the Parcel constructor and
     * createPredefinedFolder overwrite it.
     */
    private int folderType = REGULAR_FOLDER;


    /**
     * Root folder with id ROOT_ID (0), which is not negative, so the type stays REGULAR_FOLDER.
     */
    public Folder() { this(ROOT_ID); }

    public Folder(long id) {
        this.id = id;
        // A negative id is taken as a predefined type code, e.g. new Folder(-7) gets folderType
        // RECYCLE_BIN_FOLDER; zero and positive ids stay regular.
        if (id < 0) this.folderType = (int)id;
    }

    protected Folder(Parcel in) {
        // Reads in exactly the order writeToParcel writes; children are rebuilt recursively
        // through CREATOR.
        id = in.readLong();
        name = in.readString();
        pinProtected = in.readByte() != 0;
        recordingsCount = in.readInt();
        newRecordingsCount = in.readInt();
        ongoingRecordingsCount = in.readInt();
        subFolders = in.createTypedArray(CREATOR);
        folderType = in.readInt();
    }

    public Folder(Folder folder, boolean includeSubfolders) {
        // Copies id, name, pin flag and the three counters from another folder; with
        // includeSubfolders true the child array is deep-copied recursively, otherwise subFolders
        // stays null.
        setId(folder.getId());
        setName(folder.name);
        setNewRecordingCount(folder.getNewRecordingCount());
        setPinProtected(folder.isPinProtected());
        setRecordingCount(folder.getRecordingCount());
        setOngoingRecordingsCount(folder.getOngoingRecordingsCount());
        if (includeSubfolders) {
            Folder[] subs = folder.getSubFolders();
            if (subs != null) {
                // A fresh array, so later changes to the source's child array do not reach the
                // copy.
                subFolders = new Folder[subs.length];
                for (int i = 0; i < subFolders.length; i++) {
                    subFolders[i] = new Folder(subs[i], true);
                }
            }
        }
    }

    public static Folder createPredefinedFolder(int folderType) {
        // Builds a placeholder for one of the negative type constants: its id equals the type
        // code, it has no name or children and its counts are zero, e.g.
        // createPredefinedFolder(TIMER_FOLDER) yields id -1.
        Folder folder = new Folder();
        folder.folderType = folderType;
        folder.setId(folderType);
        folder.setRecordingCount(0);
        folder.setPinProtected(false);
        folder.setName(null);
        folder.setNewRecordingCount(0);
        folder.setSubFolders(null);
        return folder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other == null) return false;
        // Exact class match, so an instance of a Folder subclass never equals a plain Folder.
        if (other.getClass() != Folder.class) return false;
        Folder that = (Folder)other;

        // a null subfolder array is treated as equal to an empty one
        return (Utility.equals(that.id, id) &&
                Utility.equals(that.name, name) &&
                this.pinProtected == that.pinProtected &&
                this.recordingsCount == that.recordingsCount &&
                this.newRecordingsCount == that.newRecordingsCount &&
                (Arrays.equals(that.subFolders, subFolders) ||
                    (that.subFolders == null && subFolders != null && subFolders.length == 0) ||
                    (subFolders == null && that.subFolders != null && that.subFolders.length == 0)));
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    public int getFolderType() { return folderType; }

    public long getId() {
        return id;
    }

    public String getName(Context context) {
        // Returns the localized root label when DataTools.isRootFolder accepts this folder and a
        // Context is given; otherwise the stored name, which may be null since predefined folders
        // set it to null.
        if (DataTools.isRootFolder(this) && context != null) {
            return context.getString(R.string.recs_root_name);
        }
        return name;
    }

    public int getNewRecordingCount() {
        return newRecordingsCount;
    }

    public int getOngoingRecordingsCount() {
        return ongoingRecordingsCount;
    }

    public int getRecordingCount() {
        return recordingsCount;
    }

    /**
     * Counts this folder only; getTotalRecordingCount adds the whole subtree.
     */
    public int getRecordingCountIncludingOngoing() {
        return recordingsCount + ongoingRecordingsCount;
    }

    public Folder getSubFolder(long id) {
        // Depth-first search of descendants, not of this folder itself: each child is compared by
        // id and, if it does not match, its own subtree is searched before the next sibling. E.g.
        // children A(1) holding C(3), then B(2): searching 3 checks A, descends into A and returns
        // C without visiting B. Returns null when nothing matches or there are no children.
        if (subFolders == null) {
            return null;
        }
        for (int i = 0; i < subFolders.length; i++) {
            if (Utility.equals(Long.valueOf(subFolders[i].getId()), Long.valueOf(id))) {
                return subFolders[i];
            } else {
                Folder subFolder = subFolders[i].getSubFolder(id);
                if (subFolder != null) {
                    return subFolder;
                }
            }
        }

        return null;
    }

    public int getSubFolderCount() {
        return subFolders != null ? subFolders.length : 0;
    }

    public Folder[] getSubFolders() {
        return subFolders;
    }

    public int getTotalRecordingCount() {
        // Sums recordings plus ongoing ones over this folder and every descendant, e.g. own 2 + 1
        // ongoing and one child with 4 gives 7.
        int total = getRecordingCountIncludingOngoing();
        if (subFolders != null) {
            for (int i = 0; i < subFolders.length; i++) {
                total += subFolders[i].getTotalRecordingCount();
            }
        }
        return total;
    }

    public boolean hasUnseenRecordings() {
        // Looks only at this folder's own new count, not at its children.
        return this.newRecordingsCount > 0;
    }

    public boolean isContinueFolder() { return folderType == CONTINUE_FOLDER; }

    public boolean isDuplicatesFolder() { return folderType == DUPLICATES_FOLDER; }

    public boolean isExpiringFolder() { return folderType == EXPIRING_FOLDER; }

    public boolean isMoviesFolder() { return folderType == MOVIES_FOLDER; }

    public boolean isNewestFolder() {
        return folderType == NEWEST_FOLDER;
    }

    public boolean isPinProtected() {
        return pinProtected;
    }

    public boolean isRecycleBin() {
        return folderType == RECYCLE_BIN_FOLDER;
    }

    public boolean isSearchFolder() {
        return folderType == SEARCH_FOLDER;
    }

    public boolean isSeriesFolder() { return folderType == SERIES_FOLDER; }

    public boolean isTimersFolder() {
        return folderType == TIMER_FOLDER;
    }

    public boolean isWildcardFolder() {
        return folderType == WILDCARD_FOLDER;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewRecordingCount(int value) {
        this.newRecordingsCount = value;
    }

    public void setOngoingRecordingsCount(int count) {
        this.ongoingRecordingsCount = count;
    }

    public void setPinProtected(boolean pinLocked) {
        this.pinProtected = pinLocked;
    }

    public void setRecordingCount(int count) {
        this.recordingsCount = count;
    }

    public void setSubFolders(Folder[] folders) {
        this.subFolders = folders;
    }

    @Override
    public String toString() {
        return "Folder[" +
                "id=" + id +
                ", name=" + name +
                ", pinLocked=" + isPinProtected() +
                ", recordingsCount=" + recordingsCount +
                ", ongoingRecordingsCount=" + ongoingRecordingsCount +
                ", newRecordingsCount=" + newRecordingsCount +
                ", subFolders=" + Arrays.toString(subFolders) +
                "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeByte((byte) (pinProtected ? 1 : 0));
        dest.writeInt(recordingsCount);
        dest.writeInt(newRecordingsCount);
        dest.writeInt(ongoingRecordingsCount);
        // A null array is written as well and createTypedArray reads it back as null.
        dest.writeTypedArray(subFolders, flags);
        dest.writeInt(folderType);
    }


    /**
     * Zero is not negative, so the root id is never mistaken for a type code.
     */
    public static final long ROOT_ID = 0;

    /**
     * Every special type is negative so the long constructor can derive the type from an id, and
     * each value also serves as that folder's id.
     */
    public static final int REGULAR_FOLDER = 0;
    public static final int NEWEST_FOLDER = -2;
    public static final int TIMER_FOLDER = -1;
    public static final int SEARCH_FOLDER = -3;
    public static final int WILDCARD_FOLDER = -4;
    public static final int EXPIRING_FOLDER = -5;
    public static final int CONTINUE_FOLDER = -6;
    public static final int RECYCLE_BIN_FOLDER = -7;
    public static final int MOVIES_FOLDER = -8;
    public static final int SERIES_FOLDER = -9;
    public static final int DUPLICATES_FOLDER = -10;
}
