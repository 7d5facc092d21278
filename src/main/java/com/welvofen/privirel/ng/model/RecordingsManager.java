/*
 * Caches the recording folder tree and each folder's paged recordings in memory, keyed by folder
 * id. updateFolderHierarchy fetches the whole tree through the REST API. Its
 * FolderHierarchyListener stores every folder flat with shallow subfolder entries, drops folders
 * missing from the response and records each child's parent id. getFolderHierarchy later
 * reassembles the tree by id lookup. Per folder, a CachedFolder pages recordings with the shared
 * sort settings and keeps the folder's total and new-recording counts in step with local adds and
 * removals. Path and ancestor queries read the recorded parent ids, so they only work after a
 * hierarchy fetch.
 */
package com.welvofen.privirel.ng.model;

import android.content.Context;
import android.text.TextUtils;

import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.DataTools;
import privirel.ng.data.Folder;
import privirel.ng.data.Playable;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

public class RecordingsManager {

   private static final String TAG = RecordingsManager.class.getSimpleName();
   /**
    * Page size handed to every CachedFolder; the one-argument constructor uses 50.
    */
   private final int recordingsPageSize;

   private RestAPI rapi;
   private SortByManager sortByManager;
   /**
    * Maps a folder id (Long) to its CachedFolder; getFolder(long) relies on autoboxing to match
    * these keys.
    */
   final private Map cachedFolders;
   /**
    * Set when updateFolderHierarchy starts a fetch and reset only by clear; getPathToFolder
    * returns null while it is false.
    */
   private boolean fetchedCompleteHierarchy;
   final private Context context;

   public RecordingsManager(Context context) {
      this(context, 50);
   }

   public RecordingsManager(Context context, int pageSize) {
      this.recordingsPageSize = pageSize;
      this.fetchedCompleteHierarchy = false;
      this.context = context;
      this.cachedFolders = new HashMap();
      this.rapi = PrivirelApplication.getInstance().getRestAPI();
      resetSortToDefault();
      // Registers with EventBus so onPlayableBookmarkUpdated receives bookmark changes.
      EventBus.getDefault().register(this);
   }

   /**
    * Compares the old entries with the tail of newList that starts at newListOffset, using
    * lightEquals on each pair. For example, with old size 3, new size 5 and offset 2, old[0..2] is
    * compared with new[2..4]. A size mismatch after subtracting the offset returns false at once,
    * and two null lists count as equal.
    */
   private static boolean areRecordingsTheSame(List oldList, List newList, int newListOffset) {
      if( oldList == null && newList == null ) {
         return true;
      }
      else if( oldList == null || newList == null ) {
         return false;
      }
      final int oldSize = oldList.size();
      final int newSize = newList.size() - newListOffset;
      if( oldSize != newSize ) {
         return false;
      }
      int j = 0;
      for( int i = 0 ; i < oldSize ; i++ ) {
         j = i + newListOffset;
         Recording oldRecord = (Recording)oldList.get(i);
         Recording newRecord = (Recording)newList.get(j);
         if( ! oldRecord.lightEquals(newRecord) ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Starts from the cached root (id 0) and returns null while no root is cached.
    */
   private Folder constructFolderHierarchy() {
      Folder rootFolder = getFolder(0L);
      if( rootFolder == null ) {
         return null;
      }
      return constructFolderHierarchy(rootFolder);
   }

   /**
    * Copies the folder with Folder(folder, true), then swaps each subfolder entry for a
    * recursively built copy of the cached folder with the same id. Subfolders without a cache
    * entry keep the entry taken from the copy.
    */
   private Folder constructFolderHierarchy(Folder folder) {
      Folder f = new Folder(folder, true);
      Folder[] subFolders = f.getSubFolders();
      if( subFolders != null ) {
         for( int i = 0 ; i < subFolders.length ; i++ ) {
            Folder g = getFolder(subFolders[i].getId());
            if( g != null ) {
               subFolders[i] = constructFolderHierarchy(g);
            }
         }
      }
      return f;
   }

   /**
    * An empty name returns the start folder itself. Otherwise each child is checked by exact name,
    * and with onAllLevels its subtree is searched depth first before the next child, so the first
    * match found wins.
    */
   private Folder findFolder(Folder folder, String name, boolean onAllLevels) {
      if( folder == null ) {
         return null;
      }
      if( TextUtils.isEmpty(name) ) {
         return folder;
      }
      Folder f = null;
      Folder[] subFolders = folder.getSubFolders();
      int i;
      for( i = 0 ; i < subFolders.length ; i++ ) {
         if( subFolders[i].getName(null).equals(name) ) {
            return subFolders[i];
         }
         if( onAllLevels ) {
            f = findFolder(subFolders[i], name, true);
            if( f != null ) {
               return f;
            }
         }
      }
      return null;
   }

   /**
    * Linear scan over every cached folder's recordings, returning the first one with the given
    * program id, or null.
    */
   private Recording findRecording(long programId) {
      Iterator iterator = cachedFolders.entrySet().iterator();
      CachedFolder cachedFolder = null;
      Map.Entry entry = null;
      while (iterator.hasNext()) {
         entry = (Map.Entry) iterator.next();
         cachedFolder = (CachedFolder) entry.getValue();
         for (Recording r : (List<Recording>) cachedFolder.getCachedData()) {
            if (r.getProgramId() == programId) {
               return r;
            }
         }
      }
      return null;
   }

   /**
    * Second half of the mark-and-sweep in FolderHierarchyListener. Ids are collected first and
    * removed afterwards, so the map is not changed while its values are being iterated.
    */
   private void removeUnreceived() {
      List list = null;
      CachedFolder cachedFolder = null;
      Iterator iterator = cachedFolders.values().iterator();
      while( iterator.hasNext() ) {
         cachedFolder = (CachedFolder)iterator.next();
         if( ! cachedFolder.received ) {
            if( list == null ) {
               list = new ArrayList();
            }
            list.add(cachedFolder.folder.getId());
         }
      }
      if( list != null ) {
         int i;
         for( i = 0 ; i < list.size() ; i++ ) {
            cachedFolders.remove(list.get(i));
         }
      }
   }

   /**
    * First half of the mark-and-sweep: clears every received flag before a new hierarchy is
    * stored.
    */
   private void resetCachedFolderReceivedMarks() {
      CachedFolder cachedFolder = null;
      Iterator iterator = cachedFolders.values().iterator();
      while( iterator.hasNext() ) {
         cachedFolder = (CachedFolder)iterator.next();
         cachedFolder.received = false;
      }
   }

   /**
    * Pairs each sort key with the order at the same position: start time descending, then name,
    * duration and description ascending.
    */
   private void resetSortToDefault() {
      sortByManager = new SortByManager( new RestAPI.RecordingsSortBy[] {
            RestAPI.RecordingsSortBy.StartTime,
            RestAPI.RecordingsSortBy.Name,
            RestAPI.RecordingsSortBy.Duration,
            RestAPI.RecordingsSortBy.Description
         }, new RestAPI.SortOrder[] {
            RestAPI.SortOrder.Descending,
            RestAPI.SortOrder.Ascending,
            RestAPI.SortOrder.Ascending,
            RestAPI.SortOrder.Ascending
         }, 0);
   }

   /**
    * For every cached folder, writes its id as parentId into the cached entry of each listed
    * subfolder. Each subfolder id must have a cache entry, which holds right after onResponse has
    * stored every flattened folder.
    */
   private void setParentFolders() {

      Iterator iterator = cachedFolders.values().iterator();
      CachedFolder cachedFolder = null;
      while( iterator.hasNext() ) {
         cachedFolder = (CachedFolder)iterator.next();
         Folder folder = cachedFolder.folder;
         Long folderId = folder.getId();
         Folder[] subFolders = folder.getSubFolders();
         if( subFolders != null ) {
            for( int i = 0; i < subFolders.length; i++ ) {
               CachedFolder cf = (CachedFolder) cachedFolders.get(subFolders[i].getId());
               cf.parentId = folderId;
            }
         }
      }
   }

   /**
    * Reuses an existing entry when the id is known and replaces only its folder, so paged
    * recordings, listener, parentId and received flag survive a hierarchy refresh.
    */
   private CachedFolder storeFolder(Folder folder) {
      CachedFolder cachedFolder = (CachedFolder)cachedFolders.get(folder.getId());
      if( cachedFolder == null ) {
         cachedFolder = new CachedFolder(folder);
      }
      else {
         cachedFolder.folder = folder;
      }
      cachedFolders.put(folder.getId(), cachedFolder);
      return cachedFolder;
   }

   /**
    * Replaces each child entry with Folder(child, false). A cached folder then refers to its
    * children through these entries, and each full child lives in the cache under its own id.
    */
   private static final void truncateSubFolders(Folder folder) {
      final Folder[] subFolders = folder.getSubFolders();
      if( subFolders != null ) {
         for( int i = 0; i < subFolders.length; i++ ) {
            subFolders[i] = new Folder(subFolders[i], false);
         }
      }

   }

   /**
    * Builds a new array one longer than the parent's subfolders, adds the new folder, sorts it by
    * name and installs it. The subfolder also gets its own cache entry with parentId set. Nothing
    * happens when the parent is not cached.
    */
   public void addSubFolder(Long parentFolderId, Folder subFolder ) {
      Folder f = getFolder(parentFolderId);
      if( f != null ) {
         Folder[] sfs = new Folder[f.getSubFolderCount() + 1];
         Folder[] old = f.getSubFolders();
         DataTools.addElement(old, sfs, subFolder);
         DataTools.sortFoldersByName(sfs);
         f.setSubFolders(sfs);
         CachedFolder cf = storeFolder(subFolder);
         cf.parentId = parentFolderId;
      }
   }

   /**
    * With forChildFolders the change spreads down through cached descendants; see
    * CachedFolder.setPinProtected.
    */
   public void changeFolderProtectionStatus(Long folderId, boolean isPinProtected, boolean forChildFolders) {
      CachedFolder folder = getCachedFolder(folderId);
      if (folder != null) {
         folder.setPinProtected(isPinProtected, forChildFolders);
      }
   }

   /**
    * Also resets fetchedCompleteHierarchy, so path queries return null until the next hierarchy
    * fetch.
    */
   public void clear() {
      cachedFolders.clear();
      fetchedCompleteHierarchy = false;
   }

   /**
    * Searches from the cached root; an empty path returns the root itself.
    */
   public Folder findFolder(String path, boolean deepSearch) {
      Folder folder = getFolder(0L);
      return findFolder(folder, path, deepSearch);
   }

   public RecordingsManager.CachedFolder getCachedFolder(Long id) {
      return (CachedFolder)cachedFolders.get(id);
   }

   public RecordingsManager.CachedFolder getCachedFolder(Folder folder) {
      return folder != null ? getCachedFolder(folder.getId()) : null;
   }

   /**
    * Negative ids are clamped to 0, so -1 looks up the root; no fetch is started.
    */
   public Folder getFolder(long folderId) {
      return getFolder(Math.max(folderId, 0L), false, null);
   }

   /**
    * With forceUpdate the fetch is only started. The returned folder still comes from the cache as
    * it is now, and refreshed data reaches the caller through listener.
    */
   public Folder getFolder(long folderId, boolean forceUpdate, FolderListener listener) {
      if( forceUpdate ) {
         updateFolderHierarchy(listener);
      }
      CachedFolder cachedFolder = (CachedFolder)cachedFolders.get(folderId);
      return cachedFolder == null ? null : cachedFolder.folder;
   }

   public Folder getFolderHierarchy() {
      return constructFolderHierarchy();
   }

   /**
    * Joins ancestor names from the top down with a three-per-em space, a bullet and another space
    * between them, then appends the folder's own name. For the root, A and B above folder C, the
    * result is the root's name followed by "• A • B • C", or just "A • B • C" with skipRoot. It
    * returns null before a hierarchy fetch, and only the folder name when no parent is recorded.
    */
   public String getFullFolderPathAsString(Context context, Folder folder, boolean skipRoot) {
      if( folder == null ) {
         return null;
      }
      Stack pathToFolder = getPathToFolder(folder);
      if (pathToFolder == null) {
         return null;
      }
      if (pathToFolder.size() == 0) {
         return folder.getName(context);
      }
      StringBuilder result = new StringBuilder();
      if( skipRoot ) {
         // The root folder is on top of the stack
         pathToFolder.pop();
      }

      String bulletChar = Character.toString((char)0x2022);
      while (pathToFolder.isEmpty() == false) {
         Folder el = (Folder) pathToFolder.pop();
         String name = el.getName(context);
         result.append(name);
         result.append(Character.toString((char)0x2004)); // Three-per-em space
         result.append(bulletChar);
         result.append(Character.toString((char)0x2004)); // Three-per-em space
      }
      String name = folder.getName(context);
      result.append(name);
      return result.toString();
   }

   /**
    * The root (id 0) never has a parent; other folders return null when they are uncached or have
    * no recorded parentId.
    */
   public Folder getParentFolder(long folderId) {
      Folder parentFolder = null;
      if (folderId != 0L) {
         CachedFolder cachedFolder = (CachedFolder) cachedFolders.get(folderId);
         if (cachedFolder != null && cachedFolder.parentId != null) {
            parentFolder = getFolder(cachedFolder.parentId);
         }
      }
      return parentFolder;
   }

   /**
    * Pushes the parent and then each further ancestor, so the root ends on top and popping yields
    * root-to-parent order; the folder itself is not included.
    */
   public Stack getPathToFolder(Folder folder) {
      if( ! fetchedCompleteHierarchy ) {
         return null;
      }
      Stack stack = new Stack();
      while((folder = getParentFolder(folder.getId())) != null) {
         stack.push(folder);
      }
      return stack;
   }

   public List getRecordings(Folder folder) {
      CachedFolder cachedFolder = getCachedFolder(folder);
      return cachedFolder != null ? cachedFolder.getCachedData() : null;
   }

   public int getRecordingsPageSize() {
      return recordingsPageSize;
   }

   public SortByManager getSortByManager() {
      return sortByManager;
   }

   public boolean hasCachedFolders() {
      return !cachedFolders.isEmpty();
   }

   /**
    * Folders without a cache entry report true.
    */
   public boolean hasLoadedAllRecordings(Folder folder) {
      CachedFolder cf = getCachedFolder(folder);
      if( cf != null ) {
         return cf.hasLoadedAllData();
      }
      return true;
   }

   /**
    * Walks up the ancestors of possibleParent, not including possibleParent itself, and returns
    * true when one of them matches folder by id and folder type. The result is therefore true when
    * folder is an ancestor of possibleParent.
    */
   public boolean isSubFolderOf(Folder folder, Folder possibleParent) {
      if( folder == null || possibleParent == null ) {
         return false;
      }
      Folder parent = possibleParent;
      while((parent = getParentFolder(parent.getId())) != null) {
         if( Utility.equals(folder.getId(), parent.getId()) && folder.getFolderType() == parent.getFolderType() ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns false without loading when the folder has no cache entry. Otherwise the listener is
    * bound to this folder before the next page is requested.
    */
   public boolean loadMoreRecordings(Folder folder, String sourceType, AbstractPagedDataManager.DataChangedListener listener) {
      CachedFolder cachedFolder = getCachedFolder(folder);
      boolean load = false;
      if( cachedFolder != null ) {
         cachedFolder.setListener(listener, folder);
         load = cachedFolder.loadMore(sourceType);
      }
      return load;
   }

   /**
    * Moves the cached Recording object itself. If the source folder has no entry, r stays null and
    * the target folder only has its recording count raised.
    */
   public void moveRecording( long programId, Folder fromFolder, Folder toFolder ) {
      CachedFolder cachedFolder = getCachedFolder(fromFolder);
      Recording r = null;
      if( cachedFolder != null ) {
         r = cachedFolder.removeRecording(programId);
      }
      cachedFolder = getCachedFolder(toFolder);
      if( cachedFolder != null ) {
         cachedFolder.addRecording(r);
      }
   }

   /**
    * Creates a cache entry for a folder not seen before, so later updateRecordings and
    * loadMoreRecordings calls have an entry to work on.
    */
   public void notifyFolderSelected(Folder folder) {
      if (folder == null) {
         return;
      }
      if( getCachedFolder(folder) == null ) {
         storeFolder(folder);
      }
   }

   /**
    * Copies a changed play position onto the cached recording with the same program id, so lists
    * read from the cache show it without a reload. Only the first match found is updated.
    */
   @Subscribe
   public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated pbu) {
      Playable playable = pbu.playable;
      if( playable instanceof Recording ) {
         Recording r1 = (Recording)playable;
         Recording r2 = findRecording(r1.getProgramId());
         if( r2 != null ) {
            r2.setPlayPosition(r1.getPlayPosition());
         }
      }
   }

   /**
    * Detaches the listener from every cached folder that holds it. The listener must not be null,
    * since equals is called on it.
    */
   public void releaseCachedFolderListeners(AbstractPagedDataManager.DataChangedListener listener) {
      Iterator iterator = cachedFolders.values().iterator();
      while( iterator.hasNext() ) {
         AbstractPagedDataManager m = (CachedFolder)iterator.next();
         if( listener.equals(m.getListener()) ) {
            m.setListener(null, null);
         }
      }
   }

   public void removeAllRecordings(Folder folder) {
      CachedFolder cachedFolder = getCachedFolder(folder);
      if( cachedFolder != null ) {
         cachedFolder.removeAllRecordings();
      }
   }

   /**
    * Removes the folder from its parent's subfolder array when the parent is cached and the id is
    * found, then drops the folder's own cache entry in every case.
    */
   public void removeFolder(long folderId, long parentFolderId) {
      Folder f = getFolder(parentFolderId);
      if( f != null ) {
         Folder[] old = f.getSubFolders();
         if( old.length > 0 ) {
            Folder[] sfs = new Folder[old.length - 1];
            int index = DataTools.getFolderIndexById(folderId, Arrays.asList(old));
            if( index > -1 ) {
               DataTools.removeElement(old, sfs, index);
               f.setSubFolders(sfs);
            }
         }
      }
      cachedFolders.remove(folderId);
   }

   public void removeRecording(Folder folder, long programId) {
      CachedFolder cachedFolder = getCachedFolder(folder);
      if( cachedFolder != null ) {
         cachedFolder.removeRecording(programId);
      }
   }

   /**
    * Sets the name on the cached folder and, separately, on the entry in the parent's subfolder
    * array, because truncateSubFolders made that entry a separate object.
    */
   public void renameFolder(Folder parentFolder, Folder folder) {
      Folder f = getFolder(folder.getId());
      if( f != null ) {
         f.setName(folder.getName(null));
      }
      f = getFolder(parentFolder.getId());
      if( f != null ) {
         Folder[] sfs = f.getSubFolders();
         int index = DataTools.getFolderIndexById(folder.getId(), Arrays.asList(sfs));
         if( index > -1 ) {
            sfs[index].setName(folder.getName(null));
         }
      }
   }

   /**
    * Basic users get no fetch, and the flag is left unchanged for them. The flag is set before the
    * request completes, and errors go to an empty handler, so listener is only called on success.
    */
   public void updateFolderHierarchy(FolderListener listener) {
      CredentialManager cm = CredentialManager.getInstance(context);
      if ( cm.isBasicUser()) {
         return;
      }
      fetchedCompleteHierarchy = true;
      RecordingsManager.FolderHierarchyListener folderListener = new RecordingsManager.FolderHierarchyListener(listener);
      PrivirelApplication.getInstance().getRestAPI().getFolders()
              .subscribe(folderListener::onResponse,
                      error -> {});
   }

   /**
    * Works like loadMoreRecordings but calls update on the cached folder instead of loadMore.
    */
   public boolean updateRecordings(final Folder folder, final AbstractPagedDataManager.DataChangedListener listener, String sourceType) {
       CachedFolder cachedFolder = getCachedFolder(folder);
       boolean update = false;
       if( cachedFolder != null ) {
          cachedFolder.setListener(listener, folder);
          update = cachedFolder.update(sourceType);
       }
       return update;
   }

   /**
    * Paged recordings of one folder, plus the links the manager keeps for it: parentId comes from
    * setParentFolders or addSubFolder, and received serves the hierarchy mark-and-sweep.
    */
   public class CachedFolder extends AbstractPagedDataManager {

      private Folder folder;
      private Long parentId;
      private boolean received;

      public CachedFolder(Folder folder) {
         super(recordingsPageSize);
         this.folder = folder;
      }

      private int indexOfRecording(long programId) {
         List cachedRecordings = getCachedData();
         int index = DataTools.getRecordingIndexById(programId, cachedRecordings);
         return index;
      }

      /**
       * Appends the recording and sorts the list by start time, ascending. The folder's recording
       * count rises by one even for a null recording; the new-recording count rises only for an
       * unwatched one.
       */
      public void addRecording(Recording recording) {
         if( recording != null ) {
            List cachedRecordings = getCachedData();
            cachedRecordings.add(recording);
            Collections.sort(cachedRecordings, new Comparator<Recording>() {
               @Override
               public int compare(Recording lhs, Recording rhs) {
                  return lhs.getStartTime().compareTo(rhs.getStartTime());
               }
            });
            if( ! recording.isWatched() ) {
               folder.setNewRecordingCount(folder.getNewRecordingCount() + 1);
            }
         }
         folder.setRecordingCount(folder.getRecordingCount() + 1);
      }

      public Folder getFolder() {
         return folder;
      }

      public boolean getIsReceived() {
         return received;
      }

      @Override
      protected boolean hasDataChanged(List oldData, List newData) {
         return ! areRecordingsTheSame(oldData, newData, 0);
      }

       /**
        * Requests a page with the manager's current sort key and order, and converts the list to
        * an array before it reaches listener.
        */
       @Override
       protected void loadData(int index, int pageSize, String sourceType, ResponseListener listener) {
           rapi.getRecordings(folder.getId(), sourceType,
                   index, pageSize, (RestAPI.RecordingsSortBy) sortByManager.getSortBy(),
                   sortByManager.getSortOrder(), true)
                   .map(recordings -> recordings.toArray(new Recording[recordings.size()]))
                   .subscribe(listener);
       }

      /**
       * Zeros both counts on the folder to match the emptied list.
       */
      public void removeAllRecordings() {
         List cachedRecordings = getCachedData();
         cachedRecordings.clear();
         folder.setRecordingCount(0);
         folder.setNewRecordingCount(0);
      }

      /**
       * Returns the removed recording, or null when the id is not cached. The recording count
       * drops by one in both cases; the new-recording count drops only when an unwatched recording
       * is removed.
       */
      public Recording removeRecording(long programId) {
         Recording r = null;
         int index = indexOfRecording(programId);
         if( index > -1 ) {
            List cachedRecordings = getCachedData();
            r = (Recording)cachedRecordings.remove(index);
            if( ! r.isWatched() ) {
               folder.setNewRecordingCount(folder.getNewRecordingCount() - 1);
            }
         }
         folder.setRecordingCount(folder.getRecordingCount() - 1);
         return r;
      }

      /**
       * Recurses only into children that have cache entries, looked up by id, because subfolder
       * entries are shallow copies.
       */
      public void setPinProtected(boolean isPinProtected, boolean forChildFolders) {
         folder.setPinProtected(isPinProtected);
         if (forChildFolders && folder.getSubFolderCount() > 0) {
            for( Folder childFolder: folder.getSubFolders() ) {
               RecordingsManager.CachedFolder cf = getCachedFolder(childFolder.getId());
               if (cf != null) {
                  cf.setPinProtected(isPinProtected, forChildFolders);
               }
            }
         }
      }

   }

   /**
    * Receives the hierarchy copy after a successful fetch.
    */
   public interface FolderListener {
      public void onFolderChanged(Folder folder);
   }

   private class FolderHierarchyListener {

      private final FolderListener listener;

      public FolderHierarchyListener(FolderListener listener) {
         this.listener = listener;
      }

      /**
       * Takes the copy for listener before truncateSubFolders rewrites subfolder arrays. It then
       * runs the mark-and-sweep: clears received flags, stores and marks each flattened folder,
       * drops unmarked entries and rebuilds parent ids. setParentFolders must run after all
       * folders are stored and stale ones removed, so that every child id has an entry.
       */
      public void onResponse(Folder folder) {
          Utility.Log.v(TAG, "FolderHierarchyListener.onResponse: got folder hierarchy");
          Folder copy = new Folder(folder, true);
          List<Folder> list = DataTools.flattenFolderHierarchy(folder, false);
          resetCachedFolderReceivedMarks();
          for( Folder f1 : list ) {
              truncateSubFolders(f1);
              CachedFolder cachedFolder1 = storeFolder(f1);
              cachedFolder1.received = true;
          }
          removeUnreceived();
          setParentFolders();
          if (listener != null) {
              listener.onFolderChanged(copy);
          }
      }
   }
}
