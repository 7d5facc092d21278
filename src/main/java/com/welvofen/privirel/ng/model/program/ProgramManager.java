/*
 * Caches popular TV programs fetched from the watchable API, grouped by program type and genre,
 * and announces new data on the default EventBus. A read by type and genre starts a fetch when
 * that group's data is missing or older than fifteen minutes, then returns whatever the cache
 * holds, so results that arrive later reach callers only through a PopularProgramsChangedEvent.
 * Each response is converted, stored in one id map shared by all groups, and recorded as the
 * group's ordered ids and fetch time. The request takes no type or genre, so groups differ only by
 * the type filter applied on read.
 */
package com.welvofen.privirel.ng.model.program;

import androidx.collection.LongSparseArray;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import privirel.model.TimeTools;
import privirel.ng.data.PopularProgram;
import privirel.ng.data.RestProgram;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableTvProgram;

public class ProgramManager {

    /**
     * Posted after each processed response; programs is an unmodifiable view of the list filtered
     * by the group's type.
     */
    public static class PopularProgramsChangedEvent {
        public final RestProgram.Type type;
        public final long genreId;
        public final List<PopularProgram> programs;

        private PopularProgramsChangedEvent(ProgramClass pc, List<PopularProgram> programs) {
            this.type = pc.type;
            this.genreId = pc.genreId;
            this.programs = Collections.unmodifiableList(programs);
        }
    }

    /**
     * Cache key; equals and hashCode both use type and genreId, so separately built keys with
     * equal values find the same entries.
     */
    private static class ProgramClass {
        private RestProgram.Type type;
        private long genreId;

        private ProgramClass(RestProgram.Type type, long genreId) {
            this.type = type;
            this.genreId = genreId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProgramClass pc = (ProgramClass) o;

            if (genreId != pc.genreId) return false;
            return type == pc.type;
        }

        @Override
        public int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            // Folds the 64-bit genre into 32 bits; genreId 5 with a null type hashes to 5.
            result = 31 * result + (int) (genreId ^ (genreId >>> 32));
            return result;
        }
    }

    /**
     * Every converted program by numeric id across all groups; the shown code adds and overwrites
     * entries but never removes them.
     */
    private final LongSparseArray<PopularProgram> programMap;

    private final Map<ProgramClass, List<Long>> popularPrograms;
    private final Map<ProgramClass, Long> popularProgramsUpdated;

    private static ProgramManager instance = null;

    public static ProgramManager getInstance() {
        if (instance == null) {
            instance = new ProgramManager();
        }
        return instance;
    }

    private ProgramManager() {
        programMap = new LongSparseArray<>();
        popularPrograms = new HashMap<>();
        popularProgramsUpdated = new HashMap<>();
    }

    private PopularProgram convertWatchableTvProgramToPopularProgram(WatchableTvProgram program) {
        PopularProgram pp = new PopularProgram();

        pp.setProgramId(program.getNumericId());
        pp.setName(program.getName());
        pp.setDescription(program.getDescription());
        pp.setChannelId(program.getChannelId());
        pp.setStartTime(new Date(program.getStartTimeUTC()));
        pp.setEndTime(new Date(program.getEndTimeUTC()));
        // Only the type "episode" maps to series; any other value, including null, becomes movie.
        pp.setType("episode".equals(program.getType()) ? RestProgram.Type.series : RestProgram.Type.movie);
        pp.setThumbnailUrl(program.getDefaultCoverImage().getImageHrefWithTemplates());
        return pp;
    }

    private void processReceivedPopularWatchableList(ProgramClass pc, Content content) {
        // Replace programs
        final List<Watchable> watchables = (List) content.getData().getEmbedded();
        Iterator<Watchable> iterator = watchables.iterator();
        List<Long> programIds = new ArrayList<>(watchables.size());
        List<Long> currentAndFuturePrograms = new ArrayList<>();
        List<Long> onlyFuturePrograms = new ArrayList<>();
        WatchableTvProgram program;

        // Two cutoffs: programs starting before the first are listed first, those starting later
        // but ending before the second follow, and the rest stay in programMap but out of the
        // list.
        Date timeArray[] = TimeTools.getEndOfTodayAndTomorrow(null);

        while (iterator.hasNext()) {
            Watchable watchable = iterator.next();
            if (watchable instanceof WatchableTvProgram) {
                program = (WatchableTvProgram) watchable;

                PopularProgram pp = convertWatchableTvProgramToPopularProgram(program);
                // Stored even when the program is left out of the list below, so
                // getPopularRecording(id) still finds it.
                programMap.put(watchable.getNumericId(), pp);

                if (pp.getStartTime().before(timeArray[0])) {
                    currentAndFuturePrograms.add(program.getNumericId());
                } else if (pp.getEndTime().before(timeArray[1])) {
                    onlyFuturePrograms.add(program.getNumericId());
                }
            }
        }
        programIds.addAll(currentAndFuturePrograms);
        programIds.addAll(onlyFuturePrograms);
        popularPrograms.put(pc, programIds);
        popularProgramsUpdated.put(pc, System.currentTimeMillis());
        EventBus.getDefault().post(new PopularProgramsChangedEvent(pc, getPopularRecordings(pc.type, programIds)));
    }

    private void updatePopularRecordings(ProgramClass pc) {
        // With data processed at time t, a read at t + 600000 ms returns early while one at t +
        // 900000 ms fetches again; a missing timestamp always fetches.
        Long timestamp = popularProgramsUpdated.get(pc);
        // Cached data is reused for 15 minutes
        if (timestamp != null && System.currentTimeMillis() - timestamp < 900000L) {
            return;
        }

        // The error handler does nothing, so a failed fetch leaves the group's timestamp unchanged
        // and the next read requests again.
        PrivirelApplication.getInstance().getWatchableApi().getPopularPrograms()
                .subscribe(result ->
            processReceivedPopularWatchableList(pc, (Content) result)
        , error -> {});
    }

    public PopularProgram getPopularRecording(long id) {
        return programMap.get(id);
    }

    public List<PopularProgram> getPopularRecordings(RestProgram.Type type, long genreId) {
        ProgramClass pc = new ProgramClass(type, genreId);

        updatePopularRecordings(pc);
        return getPopularRecordings(type, popularPrograms.get(pc));
    }

    /**
     * A null type keeps every listed program; otherwise only programs whose type equals it. A null
     * or empty id list gives an empty list, and any result is unmodifiable.
     */
    public List<PopularProgram> getPopularRecordings(RestProgram.Type type, List<Long> programs) {
        List<PopularProgram> result;

        if (programs != null && !programs.isEmpty()) {
            result = new ArrayList<>(programs.size());
            for (Long id : programs) {
                PopularProgram p = programMap.get(id);

                if (type == null ||
                        (p.getType() != null && type.equals(p.getType()))) {
                    result.add(p);
                }
            }
            result = Collections.unmodifiableList(result);
        } else {
            result = Collections.emptyList();
        }
        return result;
    }
}
