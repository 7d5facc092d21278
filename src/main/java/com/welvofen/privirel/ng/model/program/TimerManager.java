/*
 * Keeps an in-memory copy of the account's ongoing and scheduled recordings and its wildcard
 * rules, and changes timers and wildcard rules through the REST API. Each public change method
 * wraps its private twin in run(), which holds the work back while a refresh is in flight. The
 * private method records its steps on an OperationChain, calls the API, and usually ends with
 * refresh() or updateTimerInfo(), which update the caches and complete the chain. Per-program
 * operations are gated, so only one chain at a time works on a given program id. Getters read the
 * caches, and verifyRecordingAvailability also posts EventBus change events.
 */
package com.welvofen.privirel.ng.model.program;

import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import privirel.RetrofitUtil;
import privirel.model.CredentialManager;
import privirel.ng.data.Folder;
import privirel.ng.data.RestProgram;
import privirel.ng.data.WildcardRule;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.ModifyWildcardRuleParameters;
import privirel.ng.restapi.RestAPI;

/**
 * getInstance() creates a single shared instance on first use, and its constructor starts a
 * refresh on a new chain so the caches fill without any caller asking. reset() drops the instance,
 * so the next getInstance() builds a fresh one and refreshes again.
 */
public class TimerManager {
    /**
     * Callback that the public methods hand to OperationChain.newChain. It may be null, as in the
     * two-argument enableWildcardRule and removeTimer overloads, which pass null.
     */
    public interface OnOperationCompletedListener {
        void onCompleted(TimerOperationResult result);
    }

    /**
     * Result of determineProgramRecordingState: NOT_SET when no recording is cached, WILDCARD when
     * the cached one reports isWildcard, and SCHEDULED for any other cached recording.
     */
    public enum RecordingState {
        NOT_SET,
        WILDCARD,
        SCHEDULED
    }

    private static TimerManager instance;
    /**
     * Cached recordings keyed by program id. refresh() rebuilds it from ongoing plus scheduled
     * recordings, and updateTimerInfo() and verifyRecordingAvailability() patch single entries.
     */
    private final LongSparseArray<Recording> timers = new LongSparseArray<>();
    /**
     * Wildcard recordings grouped by rule id. A wildcard recording whose rule id is null is kept
     * in timers but is not listed here.
     */
    private final LongSparseArray<List<Recording>> wildcardMatches = new LongSparseArray<>();
    /**
     * Wildcard rules keyed by rule id, replaced as a whole at the end of each successful refresh.
     */
    private final LongSparseArray<WildcardRule> wildcardRules = new LongSparseArray<>();
    /**
     * Maps a program id to the chain that currently owns it; see gateTimerOperation.
     */
    private final LongSparseArray<OperationChain> timerOperationsInProgress = new LongSparseArray<>();
    /**
     * Actions that run() defers while refreshing is true. The doAfter callback registered by
     * refresh() runs them in order and then clears the list.
     */
    private final List<Runnable> refreshQueue = new ArrayList<>();
    private boolean refreshing = false;
    /**
     * Matches a name that ends in a space and a parenthesised token without spaces, capturing the
     * part before it. For example, "News (2)" gives group 1 "News", while plain "News" does not
     * match.
     */
    private final Pattern programNamePattern = Pattern.compile("(.*) \\((\\S+)\\)$");

    private TimerManager() {
        OperationChain chain = OperationChain.newChain();
        refresh(chain, false);
    }

    /**
     * Records a series as a wildcard rule on the program's channel for every WildcardRule.Day
     * value, and any other program as a single timer, in the folder named by chooseFolderName. The
     * folder hierarchy is updated first so that findFolder sees current folders, and a missing
     * folder is created before the listener runs. The gate taken here is keyed to this same chain,
     * so the later addTimer call on this chain passes its own gate.
     */
    private void addSmartTimer(RestProgram program, OperationChain chain, String screen) {
        if (gateTimerOperation(program.getProgramId(), chain)) return;
        chain.add(OperationChain.Operation.ADD_SMART_TIMER);

        String name = chooseFolderName(program);

        Consumer<Folder> listener = folder -> {
            if (program.getType() == RestProgram.Type.series) {
                Set<WildcardRule.Day> days = new HashSet<>(Arrays.asList(WildcardRule.Day.values())); // All days by default
                // For example, the folder name "News" gives the pattern "News*".
                addWildcard(name + "*", program.getChannelId(), folder, days, chain, screen);
            } else {
                addTimer(program, folder.getId(), chain, screen);
            }
        };

        final RecordingsManager rm = PrivirelApplication.getInstance().getRecordingsManager();
        rm.updateFolderHierarchy(new RecordingsManager.FolderListener() {
            @Override
            public void onFolderChanged(Folder _folder) {
                Folder folder = rm.findFolder(name, false);

                if (folder == null) {
                    // A new folder is made at parent 0; on failure the chain is completed with
                    // the error.
                    PrivirelApplication.getInstance().getRestAPI().addFolder(name, 0, null)
                            .delay(0, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(listener, chain::complete);
                } else {
                    try {
                        listener.accept(folder);
                    } catch (Throwable t) {
                        // Ignored
                    }
                }
            }
        });
    }

    /**
     * Adds an individual recording in the given folder, then refetches that program's recording
     * through updateTimerInfo, which updates the cache and completes the chain. An API error
     * completes the chain with that error instead.
     */
    private void addTimer(RestProgram program, long folderId, OperationChain chain, String screen) {
        if (gateTimerOperation(program.getProgramId(), chain)) return;
        chain.setParameter("programId", program.getProgramId());
        chain.add(OperationChain.Operation.ADD_TIMER);

        PrivirelApplication.getInstance().getRestAPI().addRecording(program.getProgramId(), folderId)
                .subscribe(id -> {
                    PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
                    if (program.isOngoing()) PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
                    chain.setParameter("screen", screen);
                    updateTimerInfo(program.getProgramId(), chain, true, screen);
                }, throwable -> {
                    chain.complete(throwable);
                });
    }

    /**
     * Reuses an existing rule when the channel, pattern, folder id and day set all match. An
     * inactive match is re-enabled, and an active match completes the chain at once with no API
     * call. Otherwise a new rule is created and a full refresh completes the chain. Unlike the
     * timer paths, this one is not gated by program id.
     */
    private void addWildcard(String wildcard, int channelId, Folder folder, Set<WildcardRule.Day> days, OperationChain chain, String screen) {
        for (int i = 0, n = wildcardRules.size(); i < n; ++i) {
            WildcardRule rule = wildcardRules.valueAt(i);
            if (rule.getChannelId() == channelId && TextUtils.equals(rule.getWildcard(), wildcard) &&
                    folder.getId() == rule.getFolderId() && days.equals(rule.getDays())) {
                if (!rule.isActive()) enableWildcardRule(rule.getId(), true, chain);
                else chain.complete(this, screen);
                return;
            }
        }

        chain.add(OperationChain.Operation.ADD_WILDCARD);
        PrivirelApplication.getInstance().getRestAPI().addWildcardRule(wildcard, channelId, folder.getId(), days)
                .subscribe(ruleId -> {
                    PrivirelApplication.getInstance().getFeedbackManager().setSessionSuccessful(true);
                    chain.setParameter("wildcardId", ruleId);
                    chain.setParameter("screen", screen);
                    refresh(chain, true);
                }, throwable -> chain.complete(throwable));
    }

    /**
     * For a series, returns the name with any trailing parenthesised token stripped (see
     * programNamePattern). For a movie, returns the shared localised movies folder name. For any
     * other type, returns null.
     */
    private String chooseFolderName(RestProgram program) {
        String name = null;

        if (program.getType() == RestProgram.Type.series) {
            Matcher matcher = programNamePattern.matcher(program.getName());
            name = matcher.find() ? matcher.group(1) : program.getName();
        } else if (program.getType() == RestProgram.Type.movie) {
            name = PrivirelApplication.getInstance().getResources().getString(R.string.recs_movies_name);
        }

        return name;
    }

    /**
     * Creates the rule first and only then deletes the individual recording. The refresh runs
     * whether the deletion succeeds or fails. Only a failure to create the rule completes the
     * chain with an error.
     */
    private void convertTimerToWildcard(long programId, String wildcard, int channelId, long folderId, Set<WildcardRule.Day> days, OperationChain chain) {
        if (gateTimerOperation(programId, chain)) return;

        chain.add(OperationChain.Operation.ADD_WILDCARD);
        PrivirelApplication.getInstance().getRestAPI().addWildcardRule(wildcard, channelId, folderId, days)
                .subscribe(ruleId -> {
                    chain.setParameter("wildcardId", ruleId);
                    chain.add(OperationChain.Operation.REMOVE_TIMER);
                    AppUtility.deleteRecording(programId, () -> refresh(chain, true), throwable -> refresh(chain, true));
                }, throwable -> {
                    chain.complete(throwable);
                });
    }

    /**
     * Resolves the rule id, adds an individual recording, then removes the rule. The rule object
     * is read from wildcardRules before removal, so the chain still carries it after refresh()
     * clears that cache. If removing the rule fails, the new timer still exists: a separate chain
     * updates just that program's cache entry, while the main chain completes with the error. If
     * no rule id can be found, the consumer is skipped and no API call is made.
     */
    private void convertWildcardToTimer(long programId, long folderId, OperationChain chain) {
        if (gateTimerOperation(programId, chain)) return;

        missingRuleIdWorkaround(programId, recording -> {
            final long ruleId = recording.getRuleId();

            Completable addTimerWorkaround = PrivirelApplication.getInstance()
                    .getRestAPI().addRecording(programId, folderId)
                    .doOnSuccess(id -> {
                        chain.add(OperationChain.Operation.ADD_TIMER);
                        chain.setParameter("programId", id);
                        chain.add(OperationChain.Operation.REMOVE_WILDCARD);
                        chain.setParameter("wildcard", wildcardRules.get(ruleId));
                        chain.setParameter("screen", null);
                    })
                    .flatMapCompletable(id -> PrivirelApplication.getInstance()
                            .getRestAPI().removeWildcardRule(ruleId)
                            .doOnError(t -> {
                                OperationChain chain2 = OperationChain.newChain();
                                chain2.add(OperationChain.Operation.ADD_TIMER);
                                chain2.setParameter("programId", id);
                                updateTimerInfo(id, chain2, true, null);
                                PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
                            }));

            addTimerWorkaround.subscribe(() -> refresh(chain, true), chain::complete);
        });
    }

    /**
     * Changes only the active flag of the rule and then runs a full refresh, which completes the
     * chain. This path is keyed by rule id and takes no program gate.
     */
    private void enableWildcardRule(long ruleId, boolean active, OperationChain chain) {
        chain.add(OperationChain.Operation.UPDATE_WILDCARD);
        chain.setParameter("wildcardId", ruleId);
        PrivirelApplication.getInstance().getRestAPI().modifyWildcardRule(new ModifyWildcardRuleParameters(ruleId).setActive(active))
                .subscribe(() -> refresh(chain, true), throwable -> chain.complete(throwable));
    }

    /**
     * Returns true when another chain already owns programId. In that case the caller returns at
     * once without adding to or completing its own chain. get(programId, chain) falls back to
     * chain itself, so both an unowned id and re-entry by the owning chain pass. For example, with
     * program 42 owned by chain A, chain B is refused, while A calling addTimer after
     * addSmartTimer proceeds. On passing, ownership is recorded and released through doAfter.
     */
    private boolean gateTimerOperation(long programId, OperationChain chain) {
        if (timerOperationsInProgress.get(programId, chain) != chain) return true;
        timerOperationsInProgress.put(programId, chain);
        chain.doAfter(() -> timerOperationsInProgress.remove(programId));
        return false;
    }

    public static TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }

        return instance;
    }

    /**
     * Rebuilds the three caches. A zero-delay timer moves the work to the main thread; the method
     * then checks that a RestAPI exists, refreshes EPG data, invalidates the newest recordings,
     * and fetches ongoing and scheduled recordings in one page each. It then fetches every
     * wildcard rule and completes the chain successfully only after the rules are stored. Any
     * error, including a missing RestAPI, completes the chain with that error. For a basic user it
     * returns before touching the chain or the refreshing flag.
     */
    private void refresh(OperationChain chain, boolean requestRecordingsRefresh) {
        if (CredentialManager.getInstance(PrivirelApplication.getInstance()).isBasicUser()) return;

        // refreshing stays true until the chain's doAfter callback runs, so run() queues new
        // operations in the meantime. That callback then runs the queue in order and empties it.
        refreshing = true;
        chain.doAfter(() -> {
            refreshing = false;

            for (Runnable r : refreshQueue) r.run();
            refreshQueue.clear();
        });

        chain.add(OperationChain.Operation.REFRESH);
        Completable.timer(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Single.just(PrivirelApplication.getInstance()))
                .flatMap(application -> {
                    RestAPI api = application.getRestAPI();

                    if (api != null) return Single.just(api);
                    else return Single.error(new Throwable());
                })
                .doOnSuccess(api -> {
                    PrivirelApplication.getInstance().getEPGDataManager().refreshData();
                    PrivirelApplication.getInstance().getNewestRecordingsManager().invalidate();
                })
                .flatMap(api -> {
                    final GetRecordingsParameters parameters = new GetRecordingsParameters()
                            .state(Recording.RecordingState.ongoing)
                            .pageOffset(0)
                            .pageSize(Integer.MAX_VALUE)  // fetch all records in one page
                            .includeMetadata(false);

                    return Single.zip(
                            api.getRecordings(parameters),
                            api.getRecordings(parameters.state(Recording.RecordingState.scheduled)),
                            (ongoingRecordings, scheduledRecordings) -> {
                                // The scheduled list is appended to the ongoing list object
                                // itself, which becomes the result.
                                List<Recording> recordings = ongoingRecordings;
                                recordings.addAll(scheduledRecordings);
                                return recordings;
                            }
                    );
                })
                .doOnSuccess(recordings -> {
                    // Both caches are cleared before refilling, so entries missing from the
                    // response disappear. A recording returned twice keeps its last entry in
                    // timers but is added twice to its rule's list.
                    timers.clear();
                    wildcardMatches.clear();

                    for (Recording r : recordings) {
                        timers.put(r.getProgramId(), r);

                        Long ruleId = r.getRuleId();
                        if (r.isWildcard() && ruleId != null) {
                            if (wildcardMatches.indexOfKey(ruleId) < 0) wildcardMatches.put(ruleId, new ArrayList<>());
                            wildcardMatches.get(ruleId).add(r);
                        }
                    }
                })
                .flatMap(recordings -> PrivirelApplication.getInstance().getRestAPI().getWildcardRules(null, null))
                .subscribe(
                        rules -> {
                            wildcardRules.clear();

                            for (WildcardRule r : rules) {
                                wildcardRules.put(r.getId(), r);
                            }

                            chain.complete(this, null);
                        },
                        chain::complete
                );
    }

    /**
     * Dispatches on the cached state. A scheduled timer is deleted and its cache entry updated by
     * updateTimerInfo. A wildcard match removes its whole rule, not just this program. A program
     * with no cached recording completes the chain at once. Because the state comes from the
     * cache, a recording that refresh has not yet seen counts as NOT_SET.
     */
    private void removeTimer(long programId, OperationChain chain, String screen) {
        if (gateTimerOperation(programId, chain)) return;
        chain.setParameter("programId", programId);
        final RecordingState recordingState = determineProgramRecordingState(programId);

        if (recordingState == RecordingState.SCHEDULED) {
            chain.add(OperationChain.Operation.REMOVE_TIMER);
            chain.setParameter("screen", screen);
            AppUtility.deleteRecording(programId, () -> updateTimerInfo(programId, chain, true, screen), chain::complete);
        } else if (recordingState == RecordingState.WILDCARD) {
            Recording recording = timers.get(programId);
            removeWildcard(recording, chain, screen);
        } else {
            chain.complete(this, screen);
        }
    }

    /**
     * The rule object is put on the chain before the API call, because the refresh that follows
     * clears wildcardRules. A null value is stored when the rule is not cached.
     */
    private void removeWildcard(long ruleId, OperationChain chain, String screen) {
        chain.add(OperationChain.Operation.REMOVE_WILDCARD);
        chain.setParameter("wildcard", wildcardRules.get(ruleId));
        chain.setParameter("screen", screen);
        PrivirelApplication.getInstance().getRestAPI().removeWildcardRule(ruleId)
                .subscribe(() -> refresh(chain, true),
                        chain::complete);
    }

    /**
     * No gate is taken here; removeTimer has already gated the program on this same chain.
     */
    private void removeWildcard(Recording recording, OperationChain chain, String screen) {
        // The rule removal runs on the caller's chain, so it finishes after the rule removal and
        // refresh, or with the error.
        missingRuleIdWorkaround(recording.getProgramId(), recording1 -> removeWildcard(recording1.getRuleId(), chain, screen));
    }

    /**
     * Unregisters the instance from the default EventBus and drops it, together with its caches
     * and any queued runnables. The next getInstance() starts empty and runs a new refresh.
     */
    public static void reset() {
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
            instance = null;
        }
    }

    /**
     * Runs r at once unless a refresh is in progress; in that case it waits in refreshQueue and
     * starts only after the refresh's doAfter callback.
     */
    private void run(Runnable r) {
        if (!refreshing) r.run();
        else refreshQueue.add(r);
    }

    /**
     * Refetches one program's recording on the main thread and patches only that cache entry. A
     * returned recording is stored and added to EPG data. A null result or an HTTP 404 removes the
     * entry and refreshes EPG data fully. Both of those cases complete the chain successfully; any
     * other error completes it with the error.
     */
    private void updateTimerInfo(long programId, OperationChain chain, boolean requestRecordingsRefresh, String screen) {
        Completable.timer(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(PrivirelApplication.getInstance().getRestAPI().getRecording(programId))
                .subscribe(
                        recording -> {
                            if (recording != null) {
                                timers.put(recording.getProgramId(), recording);
                                PrivirelApplication.getInstance().getEPGDataManager().addRecording(recording);
                                chain.complete(this, screen);
                            } else {
                                chain.complete(this, screen);
                                timers.remove(programId);
                                PrivirelApplication.getInstance().getEPGDataManager().refreshData();
                            }
                        },
                        throwable -> {
                            if (RetrofitUtil.getStatusCode(throwable) == 404) {
                                chain.complete(this, screen);
                                timers.remove(programId);
                                PrivirelApplication.getInstance().getEPGDataManager().refreshData();
                            } else {
                                chain.complete(throwable);
                            }
                        });
    }

    /**
     * Each public mutator builds a fresh chain around the listener inside run(). The work is
     * therefore deferred during a refresh, and the gated paths gate on this new chain.
     */
    public void addSmartTimer(RestProgram program, OnOperationCompletedListener listener, String screen) {
        run(() -> addSmartTimer(program, OperationChain.newChain(listener), screen));
    }

    public void addTimer(RestProgram program, long folderId, OnOperationCompletedListener listener, String screen) {
        run(() -> addTimer(program, folderId, OperationChain.newChain(listener), screen));
    }

    /**
     * Only the folder's id is used.
     */
    public void addTimer(RestProgram program, Folder folder, OnOperationCompletedListener listener, String screen) {
        run(() -> addTimer(program, folder.getId(), OperationChain.newChain(listener), screen));
    }

    public void addWildcard(String wildcard, int channelId, Folder folder, Set<WildcardRule.Day> days, OnOperationCompletedListener listener, String screen) {
        run(() -> addWildcard(wildcard, channelId, folder, days, OperationChain.newChain(listener), screen));
    }

    public void convertTimerToWildcard(long programId, String wildcard, int channelId, long folderId, Set<WildcardRule.Day> days, OnOperationCompletedListener listener) {
        run(() -> convertTimerToWildcard(programId, wildcard, channelId, folderId, days, OperationChain.newChain(listener)));
    }

    public void convertWildcardToTimer(long programId, long folderId, OnOperationCompletedListener listener) {
        run(() -> convertWildcardToTimer(programId, folderId, OperationChain.newChain(listener)));
    }

    /**
     * Reads the cache only, with no API call. Any cached non-wildcard recording, including an
     * ongoing one, counts as SCHEDULED.
     */
    public RecordingState determineProgramRecordingState(long programId) {
        final Recording recording = timers.get(programId);

        if (recording != null) {
            if (recording.isWildcard()) {
                return RecordingState.WILDCARD;
            } else {
                return RecordingState.SCHEDULED;
            }
        }

        return RecordingState.NOT_SET;
    }

    public void enableWildcardRule(long ruleId, boolean active) {
        enableWildcardRule(ruleId, active, (OnOperationCompletedListener) null);
    }

    public void enableWildcardRule(long ruleId, boolean active, OnOperationCompletedListener listener) {
        run(() -> enableWildcardRule(ruleId, active, OperationChain.newChain(listener)));
    }

    public Recording getTimer(long programId) {
        return timers.get(programId);
    }

    /**
     * Returns the cached list itself, not a copy; an unknown rule id yields an immutable empty
     * list. Because refresh() clears the map and builds new lists, a list held by a caller stops
     * being updated.
     */
    public List<Recording> getWildcardMatches(long ruleId) {
        List<Recording> l = wildcardMatches.get(ruleId);
        if (l == null) l = Collections.emptyList();
        return l;
    }

    public WildcardRule getWildcardRule(long ruleId) {
        return wildcardRules.get(ruleId);
    }

    public void modifyWildcardRule(long ruleId, String wildcard, long folderId, int channelId, Set<WildcardRule.Day> days, OnOperationCompletedListener listener) {
        run(() -> modifyWildcardRule(ruleId, wildcard, folderId, channelId, days, OperationChain.newChain(listener)));
    }

    /**
     * Resolves the rule id through the recording, then calls the public rule-id overload so the
     * change still passes through run(). A null recording, or one whose rule id cannot be found,
     * is ignored without the listener being called.
     */
    public void modifyWildcardRule(Recording rec, String wildcard, long folderId, int channelId, Set<WildcardRule.Day> days, OnOperationCompletedListener listener) {
        if (rec == null) return;

        missingRuleIdWorkaround(rec.getProgramId(), recording -> {
            long id = recording.getRuleId();
            modifyWildcardRule(id, wildcard, folderId, channelId, days, listener);
        });
    }

    /**
     * Sends the pattern, folder, channel and days in one modification and refreshes on success;
     * setActive is not called here.
     */
    private void modifyWildcardRule(long ruleId, String wildcard, long folderId, int channelId, Set<WildcardRule.Day> days, OperationChain chain) {
        chain.add(OperationChain.Operation.UPDATE_WILDCARD);
        chain.setParameter("wildcardId", ruleId);
        PrivirelApplication.getInstance().getRestAPI()
                .modifyWildcardRule(new ModifyWildcardRuleParameters(ruleId)
                        .setPattern(wildcard)
                        .setFolderId(folderId)
                        .setChannelId(channelId)
                        .setDays(days))
                .subscribe(() -> refresh(chain, true),
                        chain::complete);
    }

    public void removeTimer(long programId, OnOperationCompletedListener listener, String screen) {
        run(() -> removeTimer(programId, OperationChain.newChain(listener), screen));
    }

    public void removeTimer(long programId, String screen) {
        removeTimer(programId, (OnOperationCompletedListener) null, screen);
    }

    public void removeWildcard(long ruleId, OnOperationCompletedListener listener, String screen) {
        run(() -> removeWildcard(ruleId, OperationChain.newChain(listener), screen));
    }

    /**
     * Resolves the rule id the same way as the recording overload of modifyWildcardRule, with the
     * same silent return on null or when no rule id is found.
     */
    public void removeWildcard(Recording recording, OnOperationCompletedListener listener, String screen) {
        if (recording == null) return;

        missingRuleIdWorkaround(recording.getProgramId(), recording1 -> {
            long id = recording1.getRuleId();
            removeWildcard(id, listener, screen);
        });
    }

    /**
     * Stores the given recording in the cache and, when it differs from the cached one by equals,
     * posts a TimerChangedEvent describing the change. Rules are looked up by the new recording's
     * rule id, so the event's rule is null when that id is null or the rule is not cached.
     */
    public void verifyRecordingAvailability(Recording recording) {
        if (recording == null) return;

        Recording old = timers.get(recording.getProgramId());
        timers.put(recording.getProgramId(), recording);

        if (recording.equals(old)) return;

        TimerChangedEvent event = null;

        // With no earlier entry, an individual recording counts as added by program id, and any
        // other type counts as an added wildcard.
        if (old == null) {
            if (recording.getType() == Recording.RecordingType.individual) {
                event = TimerChangedEvent.added(recording.getProgramId());
            } else {
                WildcardRule rule = recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null;
                event = TimerChangedEvent.wildcardAdded(rule);
            }
        } else if (old.getType() == recording.getType()) {
            if (recording.getType() == Recording.RecordingType.wildcard) {
                WildcardRule rule = recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null;
                event = TimerChangedEvent.wildcardUpdated(rule);
            } else {
                event = TimerChangedEvent.individualUpdated(recording.getProgramId());
            }
        } else if (old.getType() != recording.getType()) {
            if (recording.getType() != Recording.RecordingType.wildcard) {
                WildcardRule rule = recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null;
                event = TimerChangedEvent.wildcardRemoved(rule);
            } else {
                WildcardRule rule = recording.getRuleId() != null ? wildcardRules.get(recording.getRuleId()) : null;
                event = TimerChangedEvent.wildcardAdded(rule);
            }
        }

        if (event != null) {
            EventBus.getDefault().post(event);

            // Wildcard events are also followed by a general TimersChangedEvent; individual added
            // or updated events are not.
            if (event.action == TimerChangedEvent.Action.WILDCARD_UPDATED || event.action == TimerChangedEvent.Action.WILDCARD_ADDED || event.action == TimerChangedEvent.Action.WILDCARD_REMOVED) {
                EventBus.getDefault().post(new TimersChangedEvent());
            }
        }
    }

    /* Workaround for missing rule id in recording data. If the cached recording doesn't
       have a rule id, the recording is fetched again before use */
    private void missingRuleIdWorkaround(long programId, Consumer<Recording> r) {
        // When the rule id must be refetched, a separate chain is used with no gate. Its listener
        // reads timers again rather than using the fetched value, so it sees whatever
        // updateTimerInfo stored or removed.
        Recording recording = timers.get(programId);

        if (recording != null && recording.getRuleId() != null) {
            missingRuleIdWorkaroundDone(recording, r);
        } else {
            OperationChain chain = OperationChain.newChain(result -> missingRuleIdWorkaroundDone(timers.get(programId), r));
            updateTimerInfo(programId, chain, false, null);
        }
    }

    /**
     * The consumer runs only when a rule id is present; otherwise the request is dropped and no
     * chain that the consumer would have used is touched. Exceptions thrown by the consumer are
     * swallowed.
     */
    private void missingRuleIdWorkaroundDone(Recording recording, Consumer<Recording> r) {
        if (recording != null && recording.getRuleId() != null) {
            try {
                r.accept(recording);
            } catch (Throwable t) {
                // Ignored
            }
        }
    }
}
