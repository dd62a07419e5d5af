/*
 * Builds the settings screen, where every control writes its change as soon as it happens. The
 * volume slider reports to Globals.audioQueue. Continuous play and use-as-alarm go straight to
 * UserDefaults. The reminder switch and time picker both go through setReminder, which schedules
 * or cancels the alarm and stores the time and the on flag. The instructions and subscribe buttons
 * open those screens over this one through AppActivity.
 */
package com.prirovia.mindsetengine.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.Utilities;

/**
 * Settings: music volume, the daily reminder and its time, continuous play, the reminder as an
 * alarm, and the ways to the instructions and subscription screens.
 */
public class SettingsFragment extends BaseFragment {

    /** Receives the music volume, 0 to 1, as the slider moves. */
    public interface MusicVolumeListener {
        /**
         * Gives the slider its starting position.
         */
        float getVolume();
        void onVolumeChanged(float volume);
    }

    /**
     * Kept as a field because the time picker's listener and setReminder both read it after
     * onCreateView returns.
     */
    Switch reminderSwitch;
    TimePicker reminderTime;

    public SettingsFragment() {
        super();
        this.TAG = Constants.settingsTag;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        SlidingConstraintLayout layout = (SlidingConstraintLayout) layoutInflater.inflate(R.layout.fragment_settings, viewGroup, false);

        // The cast-free assignment means MSAudioQueue implements this listener, so
        // Globals.audioQueue must be set before Settings opens.
        final MusicVolumeListener musicVolumeListener = Globals.audioQueue;
        SeekBar volume = layout.findViewById(R.id.volumeSeekBar);
        // Volume 0 to 1 maps to the slider's default 0 to 100 range: 0.5 gives progress 50.
        volume.setProgress((int) (musicVolumeListener.getVolume() * 100));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes too, so the audio queue also gets the first
                // progress set above.
                musicVolumeListener.onVolumeChanged(progress / 100f);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // the stored "hours,minutes", else the default reminder time
        String time = UserDefaults.INSTANCE.getNotificationsTime(Globals.applicationContext);
        if (time == null)
            time = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;
        reminderTime = layout.findViewById(R.id.reminderTime);
        // A stored "7,30" gives hour 7 and minute 30; the default is built in the same
        // "hours,minutes" form, so both paths parse the same way.
        String[] hoursMinutes = time.split(",");
        // Hour and minute are set before the listener is attached, so filling in the stored time
        // does not reschedule anything.
        reminderTime.setHour(Integer.parseInt(hoursMinutes[0]));
        reminderTime.setMinute(Integer.parseInt(hoursMinutes[1]));
        reminderTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                // A time change reschedules only while the reminder is on; otherwise the new time
                // waits until the switch is turned on.
                if (reminderSwitch.isChecked())
                    setReminder(true);
            }
        });
        reminderSwitch = layout.findViewById(R.id.reminderSwitch);
        // The stored state is applied before the listener is attached, so opening the screen does
        // not call setReminder.
        reminderSwitch.setChecked(UserDefaults.INSTANCE.getNotificationsOn());
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean on) {
                setReminder(on);
            }
        });

        Switch continuous = layout.findViewById(R.id.continuousSwitch);
        continuous.setChecked(UserDefaults.INSTANCE.getRunContinuous());
        continuous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean on) {
                UserDefaults.INSTANCE.setRunContinuous(on);
            }
        });
        // Only the flag is stored here; AlarmReceiver reads it later through its own Context.
        Switch alarm = layout.findViewById(R.id.alarmSwitch);
        alarm.setChecked(UserDefaults.INSTANCE.getUseAsAlarm(Globals.applicationContext));
        alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean on) {
                UserDefaults.INSTANCE.setUseAsAlarm(on, Globals.applicationContext);
            }
        });

        layout.findViewById(R.id.instructionsButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((AppActivity) Globals.activityContext).goToInstructionsFragment(SettingsFragment.this);
            }
        });
        layout.findViewById(R.id.subscriptionButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((AppActivity) Globals.activityContext).goToSubscribeFragment(SettingsFragment.this);
            }
        });
        layout.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Undoes AppActivity.showOver, showing the screen that opened Settings.
                SettingsFragment.this.getFragmentManager().popBackStack();
            }
        });
        ((ImageView) layout.findViewById(R.id.backImage)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
        return layout;
    }

    /**
     * Reminders are a subscriber's, unless Constants.reminderBypass: anyone else gets the
     * subscription alert and the switch goes back off.
     */
    void setReminder(boolean on) {
        // Turning the reminder off is always allowed; only turning it on is gated.
        if (on && !UserDefaults.INSTANCE.getHasSubscription() && !Constants.reminderBypass) {
            // This calls the switch's listener again with false, so setReminder(false) cancels any
            // alarm and stores notificationsOn as false before the alert shows.
            reminderSwitch.setChecked(false);
            Utilities.displaySimpleAlert("Subscription Required", "Daily Reminders come with a subscription.", getContext());
            return;
        }
        if (on) {
            // The alarm is scheduled from the picker's current values, and the same values are
            // then stored as "hours,minutes" for the next visit.
            Utilities.setAlarm(reminderTime.getHour(), reminderTime.getMinute(), Globals.applicationContext);
            UserDefaults.INSTANCE.setNotificationsTime(reminderTime.getHour() + "," + reminderTime.getMinute());
        } else {
            Utilities.cancelAlarm();
        }
        // Stored last, so notificationsOn matches what was just scheduled or cancelled.
        UserDefaults.INSTANCE.setNotificationsOn(on);
    }
}
