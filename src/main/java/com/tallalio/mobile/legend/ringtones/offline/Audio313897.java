/*
 * Runs a screen that lists a playlist of audio tracks under a bar of play, pause, previous, next,
 * shuffle and repeat controls. A long press on a row can set the track as ringtone, notification
 * or alarm sound, share it, or show its track info. Playback happens in AudioService, which the
 * activity binds in onStart and unbinds in onStop; commands reach it as intents through
 * startService, and its state comes back as broadcasts to AudioServiceReceiver. A playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio313897_PlaylistManager, which hands results back through its static holder plus a broadcast
 * to PlaylistManagerReceiver. Shuffle and repeat modes live in a shared preferences file and are
 * copied onto both the local playlist and the service's.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as item click and context menu listener for
 * the PlaylistAdapter it creates, so all three paths lead back into the fields fPlaylist and
 * audioService.
 */
public class Audio313897 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

    /**
     * Wires up the controls and restores the fields saved by onSaveInstanceState. Then it picks
     * the playlist source: a manager load for an expandable playlist, a direct in-process build
     * otherwise, or nothing yet while the manager is still loading, in which case a later
     * broadcast delivers it.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio313897_activity_title);
        // The controls layout sits behind a ViewStub; when the stub is missing, the button lookups
        // below still run and each one tolerates a null view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons later swaps their
        // visibility; the other buttons only need their click listener here.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // There is no null check here: the layout set in setContentView must hold R.id.recycler,
        // or the next line throws.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app name resource as not resolved yet; it feeds the fallback share text.
        if(appNameRes == -1)
            appNameRes = AppNameProvider.getAppNameRes(this);
        boolean flag;
        // Keys here match those written in onSaveInstanceState; a missing int falls back to -1 for
        // the pending permission request and to 0 for the scroll offset.
        if(bundle != null)
        {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingGroupId = bundle.getInt("PendingRequestCode", -1);
            pendingItemId = bundle.getInt("PendingTrackIndex", -1);
            // A restored pendingItem means a track-info fetch was in progress, so flag is forced
            // true even if no info dialog was showing.
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // setTrackTitle stores the text in statusText again and shows it if the title view can
            // be found.
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        // pendingRefresh starts false on each create, so neither refreshPlaylistView nor
        // onServiceConnected starts track 0 on its own.
        pendingRefresh = false;
        // When the manager is not busy loading, the playlist is started afresh;
        // Playlist.isExpandable decides from the types and files arrays whether the manager's
        // expansion step is needed.
        if(!Audio313897_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio313897_track_types, R.array.Audio313897_track_files);
            if(playlistExpandable)
            {
                // needRefreshAction keeps the refresh item in the options menu; the playlist
                // itself arrives later through a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is shown or being fetched.
                // Otherwise a saved playlist up to a day old is accepted.
                loadPlaylist(showingTrackInfo || flag ? 0 : DateUtils.DAY_IN_MILLIS);
            } else
            {
                // A non-expandable playlist is built here on the main thread from the four
                // resource arrays, under a fixed playlist id, with the saved shuffle and repeat
                // modes, and is shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio313897/playlist_792629_671848_313897";
                Playlist.PlaylistExpander expander1 = expander.withResources(this, R.array.Audio313897_track_files, R.array.Audio313897_track_titles, R.array.Audio313897_track_descriptions, R.array.Audio313897_track_types);
                expander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander1.shuffleMode = getShuffleMode();
                expander1.repeatMode = getRepeatMode();
                expander1.ownerClassName = getClass().getName();
                fPlaylist = expander1.build();
                refreshPlaylistView();
            }
        } else
        {
            // With a saved bundle these flags were already restored from it above. They are
            // recomputed from the track arrays only on a fresh start while the manager is still
            // loading.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio313897_track_types, R.array.Audio313897_track_files);
            // An expansion already running shows the refresh progress; before the menu exists that
            // call only sets progressActive, which onCreateOptionsMenu later replays.
            if(Audio313897_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current rotation is kept in displayRotation, which stays -1 when no default display
        // is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to take the icon color from the toolbar theme;
        // onToolbarSwatchReady calls it again with a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list scroll position plus the playlist's playback state and current index to
        // preferences before the activity may be killed.
        savePlaybackState();
        // retainingInstance is set true in onRetainCustomNonConfigurationInstance and cleared
        // here, so it stays true only until the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist depends on the manager; the status it stored decides what is
        // redone when the activity comes back from stopped.
        if(playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio313897_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                // EXPANDED status starts a new expansion instead of a load, and the return skips
                // the load below.
                expandPlaylist();
                return;
            }
            // SAVED reloads the file, accepting a copy up to a day old; any other status does
            // nothing here.
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The expandable playlist is saved unless a save is already running, so two SAVE requests
        // do not overlap.
        if(playlistExpandable && !Audio313897_PlaylistManager.isSaving(this))
            savePlaylist();
        // The cache sync task is cancelled with interruption; its loops check isCancelled and its
        // onPostExecute skips the redraw once cancelled.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds both when bound and when a bind is still pending, since bindService was already
        // called in either case; both flags are reset so onStart binds again.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and its field nulled; onStart registers a new receiver
        // only when the field is null.
        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The service connection starts the blinking again on a restart.
        stopBlinking();
        // The cached title and seek bar views are dropped so the next setTrackTitle and
        // bindPlayerState look them up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh item and clears progressActive so a later menu build does not show
        // stale progress.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running track-info task is cancelled with interruption, and pendingItem and the
        // audioService reference are cleared along with it.
        if(activeInfoTask != null)
        {
            activeInfoTask.cancel(true);
            activeInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio313897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when set; onCreate reads it back under the same key and
        // treats its presence as a fetch in progress.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putInt("PendingRequestCode", pendingGroupId);
        bundle.putInt("PendingTrackIndex", pendingItemId);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so onPrepareDialog can scroll a
        // recreated dialog back to the same place; when the dialog is not showing, no offset is
        // written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        // progressActive carries a waiting progress request across recreation so
        // onCreateOptionsMenu can replay it.
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as being retained across a configuration change; the base class value
        // is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item always sits in the toolbar with the share icon;
        // otherwise it is removed from the inflated menu.
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needRefreshAction is set; its reference lets
        // showRefreshProgress and hideRefreshProgress expand and collapse its action view. Setting
        // refreshMenuItem to null in the other branch keeps them away from a removed item.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshProgress call that arrived before the menu existed.
            if(progressActive)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle submenu entry from the saved mode: SEQUENTIAL checks the off entry,
        // every other mode checks the on entry.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if(menuitem != null)
        {
            SubMenu submenu1 = menuitem.getSubMenu();
            if(submenu1 != null)
            {
                MenuItem menuitem1 = submenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(menuitem1 != null)
                    menuitem1.setChecked(true);
            }
        }
        MenuItem menuitem2 = menu.findItem(R.id.repeat_mode);
        if(menuitem2 != null)
        {
            SubMenu submenu = menuitem2.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Starts at the off entry, so OFF and any mode not listed in the switch keep it
                // checked.
                int j = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    j = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    j = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem menuitem3 = submenu.findItem(j);
                if(menuitem3 != null)
                    menuitem3.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        Playlist.ShuffleMode shufflemode;
        Playlist.RepeatMode repeatmode;
        boolean flag;
        // Each case sets flag true when the item is fully handled here; false hands the item to
        // the base class afterwards.
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        case R.id.refresh:
            // Scroll position and playback state are saved before the manager rebuilds the
            // playlist.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat items are handled only when a playlist exists; otherwise the base class
            // receives them.
            if(fPlaylist != null)
            {
                repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatmode, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_off:
            if(fPlaylist != null)
            {
                repeatmode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatmode, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_single:
            if(fPlaylist != null)
            {
                repeatmode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatmode, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.share:
            // Share text comes from the service's current track when it has one, else from the
            // local playlist's current item, and falls back to the listening_to line with the app
            // name. Example: a title Song with an item uri u gives the listening_to text for Song,
            // a space, then u.
            String s1 = "";
            if(audioService != null && audioService.hasTrack())
            {
                String s = audioService.getTitle();
                // The no_track placeholder title is never shared.
                if(s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    s1 = getString(R.string.listening_to, s);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.hasUrl())
                {
                    if(s1.length() > 0)
                        s1 = s1 + " ";
                    s1 = s1 + audioitem.uri;
                }
            } else
            if(fPlaylist != null && fPlaylist.getCurrentIndex() != -1)
            {
                s1 = formatTrackTitle(fPlaylist.currentItem());
            }
            String s2 = s1.length() == 0 ? getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameRes)) : s1;
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.putExtra(Intent.EXTRA_TEXT, s2);
            startActivity(intent1);
            flag = true;
            break;

        case R.id.shuffle_mode_off:
            // Shuffle items set the mode without a toast and leave flag false, so the base class
            // also receives the item.
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shufflemode, null);
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            shufflemode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shufflemode, null);
            flag = false;
            break;

        case R.id.stop:
            // Stop goes to the service as an intent built from its own stop action and class; with
            // no service reference nothing happens.
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        if(!flag)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    public void onClick(View view)
    {
        // Null views are ignored; each branch below matches one control id.
        if(view == null)
            return;
        int i = view.getId();
        if(i == R.id.play)
        {
            // Play hands fPlaylist to the service and asks it to start at the playlist's current
            // index, or 0 when there is no playlist; player type 0 is the same value onStart binds
            // with.
            if(audioService != null)
            {
                audioService.setPlaylist(fPlaylist);
                audioService.startIndex = 0;
                Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent2.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", fPlaylist != null ? fPlaylist.getCurrentIndex() : 0);
                intent2.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
                startService(intent2);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(i == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(i == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(i == R.id.prev)
        {
            // When the service is playing this playlist, previous is delegated to it; otherwise
            // only the local current index moves and the list is redrawn to mark the new row.
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if(fPlaylist != null)
            {
                fPlaylist.previousTrack();
                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                if(adapter2 != null)
                    adapter2.notifyDataSetChanged();
                return;
            }
            // Reached only when the service is not on this playlist and no local playlist exists.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(i == R.id.next)
        {
            // Next follows the same rule as previous: delegated to the service for this playlist,
            // otherwise a local index move marked as a manual advance.
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(fPlaylist != null)
            {
                fPlaylist.nextTrack(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(i == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and switches to SEQUENTIAL.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(i == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Asks the manager service to read the saved playlist file; l is the maximum accepted age in
     * milliseconds, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.LOAD", null, this, Audio313897_PlaylistManager.class);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio313897_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * The manager takes the playlist from its static holder, so setCurrentPlaylist must run before
     * startService; the intent itself only names the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.SAVE", null, this, Audio313897_PlaylistManager.class);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio313897_playlist.json");
        Audio313897_PlaylistManager.setCurrentPlaylist(fPlaylist);
        startService(intent);
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE, which hides the ringtone menu
     * entry and blocks setting a ringtone.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as phone-capable.
        if(telephonymanager == null)
            return true;
        return telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on the first call, passing this activity as context and as both
     * listeners, or swaps the playlist into the existing adapter. Then it restores the scroll
     * position saved by savePlaybackState, or 0 when none was saved.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, fPlaylist, R.layout.audio_list_row_audio313897);
            recyclerView.setAdapter(playlistadapter);
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(fPlaylist);
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // With a refresh pending, track 0 starts when the service is preparing, or when it is
        // paused on a different playlist; pendingRefresh is cleared either way.
        if(pendingRefresh && fPlaylist != null && audioService != null)
        {
            Playlist playlist = audioService.getPlaylist();
            boolean flag = fPlaylist.isSamePlaylist(playlist);
            if(audioService.isPreparing() || audioService.isPaused() && !flag)
                playTrack(0);
            pendingRefresh = false;
        }
    }

    /**
     * Selects position in the local playlist first, then starts it in the service only when the
     * adapter has an item there and a service reference exists.
     */
    private void playTrack(int position)
    {
        if(fPlaylist != null)
            fPlaylist.setCurrentIndex(position);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((playlistadapter != null ? playlistadapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(fPlaylist);
            audioService.startIndex = 0;
            // startIndex 0 and setAutoStart(false) are set before the play intent, the same
            // pairing the context menu uses for pause and stop.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle in bindPlayerState to look the title view up again and show the
            // new title.
            titleView = null;
            // When not bound yet, the play intent doubles as the bind intent and
            // onServiceConnected calls bindPlayerState once the binder arrives; the return skips
            // the direct call below.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlayerState();
        }
    }

    /**
     * Puts a playlist shell with id, modes and owner into the manager's holder and passes the four
     * resource array ids, so the manager does the expansion and saves the result to the playlist
     * file. The outcome arrives as a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
     * ERROR_EXPANDING status; both hide the progress started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio313897_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio313897/playlist_792629_671848_313897";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio313897_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio313897_track_files);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio313897_track_titles);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio313897_track_descriptions);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio313897_track_types);
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio313897_playlist.json");
        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    // Remembers the request when the menu item is not there yet, so onCreateOptionsMenu can show it later
    private void showRefreshProgress()
    {
        boolean flag;
        // Either way progressActive ends up true only while the request is still waiting for the
        // menu.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        progressActive = flag;
    }

    private void hideRefreshProgress()
    {
        // progressActive is cleared even without a menu item, so a later menu build does not
        // replay the progress.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    // The playback state is stored by enum name together with the current index,
                    // which this class treats as no track when it is -1.
                    if(fPlaylist != null)
                    {
                        editor.putString("playerState", fPlaylist.playbackState.name());
                        editor.putInt("currentTrack", fPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again and, when the service is playing this playlist, loads duration,
     * position and title into the controls and attaches a seek listener; otherwise the seek bar is
     * disabled. It runs from onStart, playTrack, onServiceConnected and the broadcasts that change
     * state.
     */
    private void bindPlayerState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The duration becomes the seek bar maximum, so progress values and positions
                    // share one unit.
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null)
                        setTrackTitle(audioService.getTitle());
                    int j = audioService.getPosition();
                    String s;
                    // A position of -1 means none yet: the bar sits at 0 and reads 0:00. A
                    // duration of -1 likewise shows 0:00.
                    if(j != -1)
                    {
                        seekBar.setProgress(j);
                        s = TimeFormat.format(j);
                    } else
                    {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int k = audioService.getDuration();
                    setTotalTimeText(k != -1 ? TimeFormat.format(k) : "0:00");
                    // Starts the once-a-second progressUpdater, which reposts itself only while
                    // the service keeps playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int j, boolean flag2)
                    {
                        // Only user drags, where flag2 is true, are acted on, so progress set by
                        // the updater never seeks back. The time text follows the drag even when
                        // the service holds another playlist, but the seek happens only for this
                        // one.
                        if(flag2 && audioService != null)
                        {
                            if(isPlayingPlaylist())
                                audioService.seekTo(j);
                            setCurrentTimeText(formatTime(j));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                // Shows play or pause according to whether the service is playing right now.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist; when both buttons
        // are found, exactly one of them is visible.
        boolean flag = playing && isPlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(flag)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(flag)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up once and caches it; unlike titleView, onStop does not clear it.
     */
    private void setTotalTimeText(String time)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Cached like the total time view and also left in place by onStop; stopBlinking and the blink
     * runnable rely on it.
     */
    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String text)
    {
        // statusText is set even when no title view exists, so onSaveInstanceState and the
        // receivers still see the latest text.
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; one Toast is reused so quick mode changes replace the
        // message instead of queuing several.
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startBlinking()
    {
        // Starts the timer that toggles the elapsed time through the blinkTimer runnable.
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // Leaves the elapsed time VISIBLE after stopping, whatever phase the blink was in.
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up again when onStop cleared it, then set back to the start
        // together with the time text.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    void updateModeIndicators()
    {
        // Both indicators follow the saved modes from getShuffleMode and getRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static String formatTime(int millis)
    {
        return TimeFormat.format(millis);
    }

    private static boolean isPlaybackStarted()
    {
        return true;
    }

    private static boolean isSeekBarTracking()
    {
        return false;
    }

    private static boolean isNowPlayingTextShown()
    {
        return true;
    }

    private static boolean isCacheRefreshEnabled()
    {
        return false;
    }

    private static String getAnalyticsEventName()
    {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isCachedFileAvailable(String uri)
    {
        // True only when the cache service is bound, the uri is non-empty, and a file exists at
        // the path the service gives for that uri.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean canFetchMetadata(String uri)
    {
        // A null uri never fetches, and the one uri stored in lastFailedUrl is not fetched again.
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Builds the share line for one item: the title with artist, album and year in brackets
     * separated by commas, then a space and the uri when the item has one; with an empty title
     * only the uri is used. Example: title Song, no artist, album Hits, year 1999 gives Song
     * (Hits, 1999) followed by a space and the uri.
     */
    private String formatTrackTitle(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String s1 = title + " (";
                    if(hasArtist)
                    {
                        String s2 = s1 + artist;
                        s1 = hasAlbum ? s2 + ", " + album : s2;
                        if(hasYear)
                            s1 = s1 + ", " + year;
                    } else
                    if(!hasAlbum)
                    {
                        if(hasYear)
                            s1 = s1 + year;
                    } else
                    {
                        s1 = s1 + album;
                        if(hasYear)
                            s1 = s1 + ", " + year;
                    }
                    title = s1 + ")";
                }
                s = audioitem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    s = audioitem.uri;
            }
        }
        // The result is always wrapped in the listening_to string, also when s stays empty because
        // the item is null or has neither title nor uri.
        return getString(R.string.listening_to, s);
    }

    /**
     * Fills the fields that onPrepareDialog shows for dialog 2; artist, album and year are always
     * cleared here, so those dialog sections stay hidden for info set this way.
     */
    private void fillTrackInfo(AudioItem audioitem, TrackResult metadata)
    {
        String s;
        // Stream statistics are used only for a non-null result other than the TrackResult.empty()
        // value; a non-empty song title is then appended after two line separators. Example: item
        // Radio with song Tune gives Radio, a blank line, then Tune.
        if(metadata != null && metadata != TrackResult.empty())
        {
            String property = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioitem.title + property + property + metadata.getSongTitle() : audioitem.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, then bitrate.
            s = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, not from the fetched result.
        trackInfoDescription = audioitem.description;
    }

    /**
     * Clears the running task and pending item at once, then on the main handler swaps the
     * progress dialog, id 3, for the info dialog, id 2. removeDialog makes the next showDialog(3)
     * build a fresh progress dialog.
     */
    void showTrackInfo(final AudioItem audioitem, final TrackResult metadata)
    {
        activeInfoTask = null;
        pendingItem = null;
        if(mainHandler != null)
            mainHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    // Order matters: the fields are filled and showingTrackInfo set before
                    // showDialog(2), because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    removeDialog(3);
                    fillTrackInfo(audioitem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchMetadata(audioitem.uri);
                }

            });
    }

    // Ends the track-info fetch the progress dialog waits on, so a later cancel of that dialog
    // has nothing to cancel.
    void closeDialog()
    {
        activeInfoTask = null;
        pendingItem = null;
    }

    // A new info dialog starts scrolled to the top.
    void initTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Hands a newly delivered playlist to the service while keeping the service's current track
     * selected in it. When the service holds a different playlist it is left alone; when it holds
     * none, the new playlist is simply handed over.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if(audioService != null && playlist != null)
        {
            Playlist playlist1 = audioService.getPlaylist();
            if(playlist1 != null)
            {
                Playlist.verify();
                if(!playlist1.isEqualTo(fPlaylist))
                {
                    if(!playlist1.isSamePlaylist(playlist))
                        return;
                    // The service playlist's own index is trusted only when its item there matches
                    // the service's current item; otherwise the current item is looked up in the
                    // new playlist, first as an item and then by uri, with -1 for not found.
                    int index = playlist1.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(playlist1.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = playlist.indexOf(audioitem);
                            if(index == -1)
                                index = playlist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's selection as
                    // delivered.
                    if(playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The playback state is copied so the new playlist reports the state the service
                // is in.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE gives the button the primary color; SEQUENTIAL and any other mode show the plain
     * shuffle icon with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryIconColor;
                break;

            case SHUFFLE:
                color = primaryIconColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's, updates the indicator,
     * saves the mode name under PLAYLIST_MODE for getShuffleMode, and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String toastText)
    {
        if(fPlaylist != null)
        {
            fPlaylist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                fPlaylist.shuffle();
        }
        Playlist playlist;
        if(audioService != null)
            playlist = audioService.getPlaylist();
        else
            playlist = null;
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            // The service's copy is shuffled only when it holds other tracks than fPlaylist.
            // Otherwise one list, already shuffled above, would be reshuffled.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && !playlist.hasSameTracks(fPlaylist))
                playlist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the primary color,
     * while OFF and any other mode end with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            int color;
            switch(repeatmode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryIconColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryIconColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryIconColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the local playlist field, then
     * is saved under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(fPlaylist != null)
            fPlaylist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * A named preferences file, separate from the activity-private preferences that hold the list
     * index and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.tallalio.mobile.legend.ringtones.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and a missing key gives OFF; the playlist and service values are
     * consulted only when no preferences object comes back. valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.RepeatMode repeatmode;
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        if(repeatmode == null)
        {
            if(fPlaylist != null)
                return fPlaylist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same lookup order as getRepeatMode: the saved PLAYLIST_MODE, SEQUENTIAL for a missing key,
     * and the playlist or service only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getAudioPreferences();
        Playlist.ShuffleMode shufflemode;
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
        {
            if(fPlaylist != null)
                return fPlaylist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * A color of -1 takes the primary icon color from the toolbar theme's text color; if that
     * theme attribute resolves to 0, primaryIconColor keeps its previous value. The transport
     * buttons, title and both times get the primary color, the shuffle and repeat indicators the
     * secondary.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeStyle(this, theme));
                primaryIconColor = color;
            }
        } else
        {
            primaryIconColor = color;
        }
        // The secondary color defaults to the primary and is replaced only when the toolbar theme
        // attribute resolves.
        secondaryIconColor = primaryIconColor;
        int theme1 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(theme1 != 0)
            secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveThemeStyle(this, theme1), primaryIconColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(primaryIconColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null)
            currentTime.setTextColor(primaryIconColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
            prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
            next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
            shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
            repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        TextView maxTime = (TextView)findViewById(R.id.time_total);
        if(maxTime != null)
            maxTime.setTextColor(primaryIconColor);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the row position and the group id the action, decoded by
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs a phone-capable device, and nothing is added for an invalid
     * position.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextmenu, int position)
    {
        if(fPlaylist != null && fPlaylist.isValidIndex(position))
        {
            AudioItem audioitem = fPlaylist.getItem(position);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && isPhoneCapable())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        // Item id -1 goes straight to the base class.
        if(itemId != -1)
        {
            int groupId = menuitem.getGroupId();
            // Group 6 is the track info entry
            if(groupId != 6)
            {
                Intent intent = null;
                int i = 0;
                outer:
                switch(groupId)
                {
                // For the three sound groups the group id doubles as the pending request code.
                // Without the write-settings grant the user is first sent to that system screen;
                // with it, the storage permission step runs and then sets the sound.
                case 1:
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestWriteStorageAndSet(1, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(1, itemId);
                        return true;
                    }
                    // A disabled entry falls out of the switch and the event still counts as
                    // handled.
                    break;

                case 2:
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestWriteStorageAndSet(2, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(2, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestWriteStorageAndSet(3, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(3, itemId);
                        return true;
                    }
                    break;

                case 4:
                    if(shareEnabled)
                    {
                        // Share for one row uses the formatTrackTitle text; a missing playlist or
                        // item gives an error toast, and the event still counts as handled.
                        if(fPlaylist != null)
                        {
                            AudioItem audioitem = fPlaylist.getItem(itemId);
                            if(audioitem != null)
                            {
                                String s = formatTrackTitle(audioitem);
                                String s1 = s.length() == 0 ? getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameRes)) : s;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s1);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    // Groups 11 to 19 drive the cache and the player for the chosen row. A plain
                    // break reaches the analytics lines and returns true, break outer skips them
                    // but still returns true, and an unknown group goes to the base class.
                    switch(groupId)
                    {
                    case 11:
                        if(fPlaylist != null)
                        {
                            AudioItem audioitem1 = fPlaylist.getItem(itemId);
                            // Only cacheable, non-live items are downloaded: directly through a
                            // bound cache service, otherwise through a DOWNLOAD intent to
                            // AudioCacheService. Group 11 asks for autoplay, group 12 does not.
                            if(audioitem1 != null && audioitem1.isCacheable() && !audioitem1.source.isLive())
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.downloadAudio(audioitem1.uri, false, true);
                                    break;
                                }
                                Intent intent3 = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", audioitem1.uri);
                                intent3.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", true);
                                startService(intent3);
                                break;
                            }
                        }
                        break outer;

                    case 12:
                        if(fPlaylist != null)
                        {
                            AudioItem audioitem2 = fPlaylist.getItem(itemId);
                            if(audioitem2 != null && audioitem2.isCacheable() && !audioitem2.source.isLive())
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.downloadAudio(audioitem2.uri, false, false);
                                    return true;
                                }
                                Intent intent5 = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent5.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", audioitem2.uri);
                                intent5.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.AUTOPLAY", false);
                                startService(intent5);
                                return true;
                            }
                        }
                        break outer;

                    case 13:
                        if(fPlaylist != null && audioCacheService != null)
                        {
                            AudioItem audioitem3 = fPlaylist.getItem(itemId);
                            if(audioitem3 != null)
                            {
                                audioCacheService.cancelDownload(audioitem3.uri);
                                return true;
                            }
                        }
                        break outer;

                    // Both groups play the row through playTrack.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        break;

                    case 16:
                        // Pause and stop act only when the service holds this playlist and the row
                        // is playable, with the same startIndex and auto-start reset that
                        // playTrack uses.
                        if(audioService != null && fPlaylist != null && fPlaylist.isSamePlaylist(audioService.getPlaylist()) && fPlaylist.isPlayable(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break outer;

                    case 17:
                        if(audioService != null && fPlaylist != null && fPlaylist.isSamePlaylist(audioService.getPlaylist()) && fPlaylist.isPlayable(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break outer;

                    case 18:
                        // Rewinds the row: when it belongs to the service's playlist and is
                        // playable, the player also seeks to 0; with a cache service the saved
                        // progress for its uri is set to 0 and the list is redrawn. Without
                        // either, i stays 0 and nothing changes.
                        if(audioService != null && fPlaylist != null)
                        {
                            if(fPlaylist.isSamePlaylist(audioService.getPlaylist()) && fPlaylist.isPlayable(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if(audioCacheService != null)
                                    audioCacheService.setProgress(fPlaylist.getUriAt(itemId), 0);
                                i = 1;
                            } else
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(fPlaylist.getUriAt(itemId), 0);
                                i = 1;
                            }
                            if(i != 0)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break outer;

                    case 19:
                        if(fPlaylist != null)
                        {
                            // Deletes the cached file through the bound cache service, otherwise
                            // through a DELETE intent to AudioCacheService.
                            AudioItem audioitem4 = fPlaylist.getItem(itemId);
                            if(audioitem4 != null)
                            {
                                if(audioCacheService != null)
                                {
                                    audioCacheService.deleteCachedFile(audioitem4.uri);
                                    return true;
                                }
                                Intent intent8 = new Intent("com.tallalio.mobile.legend.ringtones.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent8.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.FROM_URI", audioitem4.uri);
                                startService(intent8);
                                return true;
                            }
                        }
                        break outer;

                    default:
                        return super.onContextItemSelected(menuitem);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            } else
            if(fPlaylist != null)
            {
                // pendingItem holds the row so onPrepareDialog for id 3 can start the fetch while
                // the progress dialog is up.
                AudioItem audioitem5 = fPlaylist.getItem(itemId);
                if(audioitem5 != null)
                {
                    audioitem5.source.isLive();
                    pendingItem = audioitem5;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    @Override
    protected Dialog onCreateDialog(int which)
    {
        // Managed dialogs by id: 2 is the track info view, 3 the progress dialog shown while info
        // is fetched.
        switch(which)
        {
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int k)
                {
                    // Closing the dialog with OK or by cancelling clears showingTrackInfo, so it
                    // is not saved as showing.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling stops the running task and removes the dialog, so the next
                    // showDialog(3) creates it anew.
                    if(activeInfoTask != null)
                    {
                        activeInfoTask.cancel(true);
                        activeInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(which);
        }
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        // Runs before each showing of a managed dialog: id 2 copies the trackInfo fields into the
        // view, id 3 starts the fetch for pendingItem.
        super.onPrepareDialog(which, dialog);
        if(which == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title text.
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, divider and text) is shown only when its value
                // is non-empty. Otherwise all three are set to GONE.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if(which == 3)
        {
            final AudioItem audioitem = pendingItem;
            if(audioitem != null)
            {
                // Live streams are queried for statistics through Downloader, unless this uri was
                // the last one to fail; then the dialog opens at once with an empty result.
                if(audioitem.source.isLive())
                {
                    if(canFetchMetadata(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        Downloader shoutcastTask = new Downloader(new Audio313897TrackDownloadListener(this, audioitem));
                        activeInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackResult.empty());
                    return;
                }
                pendingItem = audioitem;
                // Non-live items have their tags read by a background task, from the app's assets
                // when isAsset says so and from the uri otherwise; the callback receives this
                // activity and the item.
                TrackInfoCallback listener = new Audio313897TrackInfoLoadedCallback(this, audioitem);
                if(audioitem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    activeInfoTask = assetTask;
                    try
                    {
                        String uri = audioitem.uri;
                        String folder = fPlaylist.folder;
                        // The asset path is the playlist folder, a slash and the uri when a folder
                        // is set, else the uri alone. Example: folder audio and uri tone.mp3 give
                        // audio/tone.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // When the asset cannot be opened, the task and pending item are dropped
                        // and a runnable holding the item is posted to the main handler.
                        ioexception.printStackTrace();
                        activeInfoTask = null;
                        pendingItem = null;
                        if(mainHandler != null)
                            mainHandler.post(new Audio313897ShowTrackInfoRunnable(this, audioitem));
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                activeInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // With no pending item, for example after a restore that lost it, the progress dialog
            // is dismissed and the user told that no track info could be had.
            if(mainHandler != null)
                mainHandler.post(new Audio313897UnableToGetTrackInfoRunnable(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when sending the user to the write-settings screen. On
        // return the grant is checked again rather than read from resultCode; if granted, the
        // storage step continues for the saved group and position, otherwise the request is
        // dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingGroupId != -1 && pendingItemId != -1)
                    requestWriteStorageAndSet(pendingGroupId, pendingItemId);
            } else
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getSetTypeLabel(int type)
    {
        // Only the three RingtoneManager types are accepted; any other type throws
        // IllegalArgumentException.
        int res;
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Remembers group and position, then asks through a confirm dialog before opening the system
     * write-settings screen for this package, whose result comes back to onActivityResult with
     * code 50.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position)
    {
        pendingGroupId = requestCode;
        pendingItemId = position;
        String s = getString(R.string.write_settings_permission_request);
        showConfirmDialog(s, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int k)
            {
                // The same listener serves both buttons. Only BUTTON_POSITIVE opens the system
                // screen, and any other button drops the pending request.
                switch(k)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.tallalio.mobile.legend.ringtones.offline"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingGroupId = -1;
                    pendingItemId = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialoginterface)
            {
                pendingGroupId = -1;
                pendingItemId = -1;
            }

        });
    }

    private void requestWriteStorageAndSet(int requestCode, int position)
    {
        pendingGroupId = requestCode;
        pendingItemId = position;
        // Without the permission, a rationale dialog or the system prompt comes first, and the
        // ids wait in the pending fields.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the confirm dialog comes first and its OK requests
            // the permission with pendingGroupId as code; otherwise the system prompt is requested
            // at once with requestCode. onRequestPermissionsResult then sets the sound.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String s = getString(R.string.file_save_permission_request);
                showConfirmDialog(s, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int k)
                    {
                        switch(k)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio313897.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingGroupId);
                            return;

                        default:
                            pendingGroupId = -1;
                            pendingItemId = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // With the permission already granted, group 1, 2 or 3 maps to ringtone, notification or
        // alarm, and the pending ids are cleared since nothing waits any more.
        switch(requestCode)
        {
        case 1:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Request codes 1 to 3 are the group ids from requestWriteStorageAndSet; an empty
        // grantResults counts as denied. The pending ids are cleared for every code, including
        // ones passed to the base class.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both the service and the local playlist exist and isSamePlaylist matches
        // the service's playlist; most updates driven by the service depend on it.
        if(audioService == null)
            return false;
        if(fPlaylist == null)
            return false;
        Playlist playlist = audioService.getPlaylist();
        return fPlaylist.isSamePlaylist(playlist);
    }

    private void setRingtone(int position, int type)
    {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(fPlaylist != null)
            {
                AudioItem audioitem = null;
                if(fPlaylist.isValidIndex(position))
                    audioitem = fPlaylist.getItem(position);
                if(audioitem != null)
                {
                    if(audioitem.source.isLive())
                    {
                        String s2 = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
                        Toast.makeText(this, s2, Toast.LENGTH_LONG).show();
                    } else
                    if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A ringtone is refused on a device without phone type, while notification
                        // and alarm sounds still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; it reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", fPlaylist.folder);
                        intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String s = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions have no such runtime
        // grant, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The stream type is read from the podcast preferences on every start.
        streamType = PodcastPreferences.getStreamType(this);
        // Binds only once; audioService is set later in onServiceConnected.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The serviceBinding flag prevents a second bind while one is pending.
            // BIND_AUTO_CREATE starts the service if needed.
            Intent intent = new Intent("com.tallalio.mobile.legend.ringtones.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only while the activity is started; onStop unregisters them and
        // nulls the fields.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter2);
        }
        // Updates the controls right away; audioService keeps its last reference across stop and
        // start until onDestroy, so a restarted screen shows state before the new connection
        // arrives.
        bindPlayerState();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int toolbarSwatch)
    {
        // -1 means no vibrant color, and the control bar keeps its background; the toolbar swatch
        // goes on to applyThemeColors either way.
        if(vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarSwatch);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.tallalio.mobile.legend.ringtones.offline.SetRingtoneService.ERROR".equals(action);
        }

    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED both take the playlist from the
     * manager's holder, reapply the saved modes, sync it with the service and redraw; LOADED also
     * saves it back, and EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean equals = "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            // wasPlaying is an int used as a flag: 1 hands fPlaylist to the service after the
            // sync, 0 leaves the service's playlist alone.
            int wasPlaying = 1;
            if(equals)
            {
                // "&&" binds tighter than "||", so wasPlaying becomes 0 when there is no service,
                // or when the service holds a different non-null playlist. When it stays 1,
                // audioService is known to be non-null for the setPlaylist call below.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(fPlaylist))
                    wasPlaying = 0;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist = Audio313897_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    fPlaylist = playlist;
                    fPlaylist.repeatMode = repeatmode;
                    fPlaylist.shuffleMode = shufflemode;
                    syncServicePlaylist(fPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved again through the manager's holder, which
                    // savePlaylist now points at fPlaylist.
                    savePlaylist();
                    if(wasPlaying != 0)
                    {
                        audioService.setPlaylist(fPlaylist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackStarted();
                    bindPlayerState();
                    isSeekBarTracking();
                    // A service paused on this playlist restarts the elapsed-time blink.
                    if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCacheRefreshEnabled();
                }
                return;
            }
            // No usable saved playlist: it is built from resources instead, which also shows the
            // refresh progress.
            if("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as in the loaded branch: wasPlaying stays 1 only when the service
                // exists and has no playlist or the same one. That keeps the setPlaylist call
                // below from running on a null service.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(fPlaylist))
                    wasPlaying = 0;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist playlist = Audio313897_PlaylistManager.getCurrentPlaylist();
                if(playlist != null)
                {
                    fPlaylist = playlist;
                    fPlaylist.repeatMode = repeatmode;
                    fPlaylist.shuffleMode = shufflemode;
                    syncServicePlaylist(fPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if(wasPlaying != 0)
                    {
                        audioService.setPlaylist(fPlaylist);
                        audioService.startIndex = 0;
                    }
                    isCacheRefreshEnabled();
                }
                // Progress is hidden even when the holder returned no playlist.
                hideRefreshProgress();
                return;
            }
            // ERROR carries a PlaylistStatus name in its STATUS extra, and valueOf throws for an
            // unknown name; only ERROR_EXPANDING changes the screen, by hiding the refresh
            // progress.
            if(!"com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.tallalio.mobile.legend.ringtones.offline.Audio313897.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringExtra = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.PlaylistManager.extra.STATUS");
                if(stringExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        return;

                    default:
                        return;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheRefreshEnabled();
        }

    }

    /**
     * Updates the control bar from AudioService broadcasts, but only while the service holds this
     * playlist; events for other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingPlaylist())
                return;
            if("com.tallalio.mobile.legend.ringtones.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stringExtra = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant. valueOf throws
                // for any other name.
                switch(AudioService.PlaybackState.valueOf(stringExtra))
                {
                // Preparing shows the service's title and the pause button and resets the elapsed
                // time.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getTitle());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the time and shows play; the title is cleared unless it already
                // reads no_track.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing rebinds the full state, which also restarts the progress updater.
                case Playing:
                    isPlaybackStarted();
                    bindPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and starts blinking the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.tallalio.mobile.legend.ringtones.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // SEEK_POSITION uses the seek bar's unit and defaults to 0; nothing is shown
                    // before the seek bar has been looked up.
                    int intExtra = intent.getIntExtra("com.tallalio.mobile.legend.ringtones.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(formatTime(intExtra));
                    return;
                }
                isSeekBarTracking();
                return;
            }
            if("com.tallalio.mobile.legend.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextShown();
                String stringExtra1 = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. A non-empty text while the service is
                // stopped is blanked, unless the title currently reads no_track.
                if(stringExtra1 != null && stringExtra1.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        stringExtra1 = "";
                } else
                {
                    stringExtra1 = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra1);
                return;
            }
            // ERROR puts its message into the title line; TRACK_CHANGED leads to no update here.
            if(!"com.tallalio.mobile.legend.ringtones.offline.broadcast.TRACK_CHANGED".equals(action) && "com.tallalio.mobile.legend.ringtones.offline.broadcast.ERROR".equals(action))
            {
                String stringExtra2 = intent.getStringExtra("com.tallalio.mobile.legend.ringtones.offline.extra.ERROR_MESSAGE");
                if(stringExtra2 != null)
                    setTrackTitle(stringExtra2);
            }
        }

    }

    // Brings the cache entries' download and playback states in line with the player
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Must be set before execute; every step reaches the playlist and both services through
         * it.
         */
        Audio313897 activity;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist playlist = activity.fPlaylist;
            boolean flag = false;
            // Without a bound cache service nothing is checked and false is returned.
            if(playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean downloadAllowed = NetworkChecker.isAvailable();
                if(activity.audioService != null)
                {
                    // playing is true when the service holds this playlist; then the service's
                    // current item marks the one row that may be PLAYING, STREAMING or PAUSED, and
                    // AudioItem.empty() matches no row otherwise.
                    boolean playing = activity.fPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.fPlaylist.size();
                    flag = false;
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.fPlaylist.getItem(i);
                        if(audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameItem(current);
                            if(activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is dropped when storage is unavailable or
                                // the cached file is gone.
                                if(cacheitem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    flag = true;
                                }
                                CacheItem.ItemStatus state = cacheitem.status;
                                // Queued entries start downloading only while downloads are
                                // allowed and the item is cacheable and not live; rows not current
                                // but marked PLAYING or STREAMING are set back to STOPPED.
                                if(downloadAllowed && state == CacheItem.ItemStatus.QUEUED)
                                {
                                    if(audioitem.isCacheable() && !audioitem.source.isLive())
                                        activity.audioCacheService.downloadAudio(audioitem.uri, false, false);
                                } else
                                if((state == CacheItem.ItemStatus.PLAYING || state == CacheItem.ItemStatus.STREAMING) && (!playing || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    flag = true;
                                }
                            }
                            // The current row becomes STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; any other service state skips the row
                            // through continue.
                            if(playing && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.ItemStatus newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.ItemStatus.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    newState = CacheItem.ItemStatus.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                flag = true;
                            }
                        }
                    }
                } else
                {
                    // With no player bound, only the downloaded flags are checked.
                    int size1 = activity.fPlaylist.size();
                    flag = false;
                    for(int i = 0; i < size1 && !isCancelled(); i++)
                    {
                        AudioItem audioitem1 = activity.fPlaylist.getItem(i);
                        if(audioitem1 != null)
                        {
                            String uri1 = audioitem1.uri;
                            if(activity.audioCacheService.containsItem(uri1) && activity.audioCacheService.getItem(uri1).downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri1)))
                            {
                                activity.audioCacheService.setDownloaded(uri1, false);
                                flag = true;
                            }
                        }
                    }
                }
            } else
            if(activity.fPlaylist != null)
            {
                AudioCacheService service1 = activity.audioCacheService;
            }
            // Boxed as a Boolean for onPostExecute.
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    private static boolean firstRun = true;
    /**
     * One ParentChecker is shared by all instances through this static field.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text shown in the title line; saved across recreation and compared with no_track by the
     * receivers.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows and are saved in onSaveInstanceState so a
     * recreated dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched; set from the context menu and cleared by showTrackInfo,
     * closeDialog, a cancel or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    PendingTask activeInfoTask;
    /**
     * volatile makes a write from any thread visible to canFetchMetadata.
     */
    volatile String lastFailedUrl;
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again whenever that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a progress request waits for the menu to exist.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; replaced by manager results and by the service's own
     * instance in onServiceConnected.
     */
    private Playlist fPlaylist;
    private AudioCacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameRes = -1;
    /**
     * A sound request waiting for a permission: group id 1 to 3 and row position, both -1 when
     * none waits.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Both icon colors start at the same value until applyThemeColors replaces them.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;
    /**
     * serviceBound is set in onServiceConnected, serviceBinding marks a bindService call still in
     * flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the share menu item, all on as declared.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the pause blink: true means the next tick makes the time visible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Connection to AudioService used by onStart and playTrack; it links the service's playlist
     * with fPlaylist once the binder arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // audioService is set before bindPlayerState so the controls can read the service.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
            serviceBound = true;
            bindPlayerState();
            isSeekBarTracking();
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(fPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // If the service already has tracks from the same playlist, its instance replaces
                // fPlaylist so both share one object and the adapter shows it; an empty or missing
                // service playlist gets fPlaylist instead. A service holding a different non-empty
                // playlist is left untouched.
                if(playlist != null && playlist.size() != 0)
                {
                    if(fPlaylist.isSamePlaylist(playlist))
                    {
                        fPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheRefreshEnabled());
                        isCacheRefreshEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else
                {
                    audioService.setPlaylist(fPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheRefreshEnabled());
                }
                isCacheRefreshEnabled();
                // A waiting refresh starts track 0 once the service is there.
                if(pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname)
        {
            // Only the bound flag drops on disconnect; audioService keeps its last reference.
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // Once connected, the cache service switches to this activity's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("Audio313897_cache.dat");
            isCacheRefreshEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname)
        {
            // cacheStore is dropped with the connection so no stale store outlives the binding.
            cacheBound = false;
            cacheStore = null;
            isCacheRefreshEnabled();
        }

    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            // Each tick flips the elapsed time between visible and invisible while a view exists.
            if(currentTimeView != null)
            {
                // Uses INVISIBLE, not GONE, so the time text keeps its space and the controls
                // do not shift while blinking.
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Polls the service once a second for the position while it plays; rescheduling stops when
     * playback stops, the seek bar is gone or the service reference is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(formatTime(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(Audio313897.this.progressUpdater, 1000L);
                    return;
                }
                isSeekBarTracking();
            }
        }

    };

}
