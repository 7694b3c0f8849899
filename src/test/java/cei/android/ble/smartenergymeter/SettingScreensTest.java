/*
 * Exercises the countdown, schedule, standby and overload screens that DeviceActivity opens for a
 * result, and checks what reaches the meter. Each round trip runs in a fixed order. connect()
 * gives a connected DeviceActivity, a status view is tapped, and opened() builds the started
 * screen. The test edits that screen and presses its button, then answer() hands the result back.
 * The command that DeviceActivity then writes to FFE3 lands in MeterStandIn's public fields, which
 * the assertions read along with the dashboard's text and icons. Some tests build a screen alone
 * to check only its result code or extras.
 */
package cei.android.ble.smartenergymeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingScreensTest extends MeterAppTestBase {

	/**
	 * Takes the most recent dialog, which must be the TimePickerDialog the preceding click opened,
	 * sets it to this hour and minute, and confirms with the positive button.
	 */
	private static void pick(int hour, int minute) {
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * CompoundButton.setChecked notifies its listener only when the state changes, so passing the
	 * current state leaves the screen untouched.
	 */
	private static void check(Activity screen, int id, boolean checked) {
		((CompoundButton) screen.findViewById(id)).setChecked(checked);
	}

	@Test
	public void countdownIsStartedShownAndDeleted() {
		DeviceActivity device = connect();
		device.findViewById(R.id.countdown_status).performClick();
		CountDownTimerActivity countdown = opened(device, CountDownTimerActivity.class);
		countdown.findViewById(R.id.counttime_duration).performClick();
		// 1 h 30 min is 5400 s. MeterStandIn rebuilds the seconds from the command bytes 1, 30 and
		// 0 as (1 * 60 + 30) * 60 + 0.
		pick(1, 30);
		countdown.findViewById(R.id.btn_countdowntimer).performClick();
		answer(device, countdown);
		assertEquals(5400, meter.countdownSeconds);
		assertEquals("01:30:00", text(device, R.id.countdown_time));
		assertEquals("ON", text(device, R.id.countdown_action));
		assertEquals(R.drawable.btn_select_on, image(device, R.id.countdown_status));

		// With a countdown running, the same screen offers deletion, and after pressing it the
		// meter holds 0 seconds.
		device.findViewById(R.id.countdown_status).performClick();
		countdown = opened(device, CountDownTimerActivity.class);
		assertEquals(device.getString(R.string.deletetimer), text(countdown, R.id.btn_countdowntimer));
		countdown.findViewById(R.id.btn_countdowntimer).performClick();
		answer(device, countdown);
		assertEquals(0, meter.countdownSeconds);
		// idle(1) passes one second of main-looper time, which runs the meter's per-second tick
		// before the cleared time and the off icon are checked.
		idle(1);
		assertEquals("", text(device, R.id.countdown_time));
		assertEquals(R.drawable.btn_select_off, image(device, R.id.countdown_status));
	}

	@Test
	public void countdownSwitchTurnedOffAndOnReachesTheMeterAsOn() {
		DeviceActivity device = connect();
		device.findViewById(R.id.countdown_status).performClick();
		CountDownTimerActivity countdown = opened(device, CountDownTimerActivity.class);
		// Switching the action off and back on must still leave the ON bit 0x80 in the command's
		// first data byte, which the meter keeps as countdownAction.
		check(countdown, R.id.counttime_action, false);
		check(countdown, R.id.counttime_action, true);
		countdown.findViewById(R.id.btn_countdowntimer).performClick();
		answer(device, countdown);
		assertEquals(0x80, meter.countdownAction);
		// No duration was picked, so the screen's 30-minute default is what reaches the meter.
		assertEquals(30 * 60, meter.countdownSeconds);
	}

	@Test
	public void countdownWithMoreStatusBitsThanOnIsDeleted() {
		// 0x81 has a bit set besides 0x80. The screen still treats it as a running timer, offers
		// deletion, and finishes with result code 2.
		Intent running = new Intent(RuntimeEnvironment.getApplication(), CountDownTimerActivity.class)
				.putExtra("countdown_status", 0x81);
		CountDownTimerActivity countdown = Robolectric.buildActivity(CountDownTimerActivity.class, running).setup().get();
		assertEquals(countdown.getString(R.string.deletetimer), text(countdown, R.id.btn_countdowntimer));
		countdown.findViewById(R.id.btn_countdowntimer).performClick();
		assertEquals(2, shadowOf(countdown).getResultCode());
	}

	@Test
	public void scheduleThreeIsEditedAndShownWithItsDays() {
		DeviceActivity device = connect();
		// The third schedule's views map to slot 2 of the meter's six schedules.
		device.findViewById(R.id.schedule_status3).performClick();
		ScheduleTimerActivity schedule = opened(device, ScheduleTimerActivity.class);
		check(schedule, R.id.scheduleTimer_status, true);
		check(schedule, R.id.scheduleTimer_action, true);
		schedule.findViewById(R.id.scheduleTimer_start).performClick();
		pick(7, 15);
		schedule.findViewById(R.id.scheduleTimer_end).performClick();
		pick(18, 45);
		for (int id : new int[] {R.id.scheduleTimer_mon, R.id.scheduleTimer_tue, R.id.scheduleTimer_wed,
				R.id.scheduleTimer_thu, R.id.scheduleTimer_fri})
			((CheckBox) schedule.findViewById(id)).setChecked(true);
		schedule.findViewById(R.id.btn_savescheduletimer).performClick();
		answer(device, schedule);

		// The stored command keeps the 0x0e opcode and slot byte 2, and its last three bytes are
		// the start minute 15 and the end time 18:45.
		assertArrayEquals(new byte[] {0x0e, 2, 0, (byte) 0xbe, (byte) 0x87, 15, 18, 45}, meter.schedules[2]);
		assertEquals("07:15", text(device, R.id.schedule_start3));
		assertEquals("18:45", text(device, R.id.schedule_end3));
		assertEquals("ON - MO, TU, WE, TH, FR", text(device, R.id.schedule_actionrepeat3));
		assertEquals(R.drawable.btn_select_on, image(device, R.id.schedule_status3));
		// Schedule one was never written, so its start shows as dashes.
		assertEquals("--:--", text(device, R.id.schedule_start1));
	}

	@Test
	public void secondPickOfAScheduleStartTimeIsKept() {
		// Built without a meter, the screen is checked only through its result intent.
		ScheduleTimerActivity schedule = Robolectric.setupActivity(ScheduleTimerActivity.class);
		schedule.findViewById(R.id.scheduleTimer_start).performClick();
		pick(7, 0);
		schedule.findViewById(R.id.scheduleTimer_end).performClick();
		pick(8, 0);
		schedule.findViewById(R.id.scheduleTimer_start).performClick();
		// Picking the start a second time, after the end was picked, must replace the first start
		// and leave the end alone.
		pick(7, 30);
		assertEquals("07:30", text(schedule, R.id.scheduleTimer_start));
		assertEquals("08:00", text(schedule, R.id.scheduleTimer_end));
		schedule.findViewById(R.id.btn_savescheduletimer).performClick();
		// The start is returned in minutes after midnight: 7 * 60 + 30 = 450.
		assertEquals(450, shadowOf(schedule).getResultIntent().getIntExtra("schedule_start", 0));
	}

	@Test
	public void standbyIsSetWithAutoCutOffThenDisabled() {
		DeviceActivity device = connect();
		device.findViewById(R.id.standby_status).performClick();
		LowPowerStandbyActivity standby = opened(device, LowPowerStandbyActivity.class);
		((TextView) standby.findViewById(R.id.standby_wattage)).setText("2.5");
		standby.findViewById(R.id.btn_standby).performClick();
		answer(device, standby);
		assertEquals(2500, meter.standbyLimit);
		assertEquals(0x80, meter.standbyAction);
		assertEquals(" 2.5W", text(device, R.id.standby_wattlimit));
		assertEquals(R.drawable.btn_rectselect_on, image(device, R.id.standby_autocutoff));

		device.findViewById(R.id.standby_status).performClick();
		standby = opened(device, LowPowerStandbyActivity.class);
		// When reopened, the screen reads the meter's limit back with a leading space.
		assertEquals(" 2.5", text(standby, R.id.standby_wattage));
		// an empty limit falls back to 30 W
		((TextView) standby.findViewById(R.id.standby_wattage)).setText("");
		standby.findViewById(R.id.btn_standby).performClick();
		answer(device, standby);
		assertEquals(30000, meter.standbyLimit);

		device.findViewById(R.id.standby_status).performClick();
		standby = opened(device, LowPowerStandbyActivity.class);
		// Turning the standby switch off sends a zero limit, which the dashboard shows as dashes
		// with the off icon.
		check(standby, R.id.standby_switch_status, false);
		standby.findViewById(R.id.btn_standby).performClick();
		answer(device, standby);
		assertEquals(0, meter.standbyLimit);
		assertEquals("----", text(device, R.id.standby_wattlimit));
		assertEquals(R.drawable.btn_select_off, image(device, R.id.standby_status));
	}

	@Test
	public void overloadIsSetWithBuzzerAndHeldToThreeThousandWatts() {
		DeviceActivity device = connect();
		device.findViewById(R.id.overload_status).performClick();
		OverloadActivity overload = opened(device, OverloadActivity.class);
		// With the buzzer checked, the action byte becomes 0xc0, which is 0x80 with bit 0x40
		// added.
		check(overload, R.id.checkbox_buzzer_alert, true);
		((TextView) overload.findViewById(R.id.overload_limit)).setText("1200");
		overload.findViewById(R.id.btn_overload).performClick();
		answer(device, overload);
		assertEquals(1200, meter.overloadLimit);
		assertEquals(0xc0, meter.overloadAction);
		assertEquals("1200W", text(device, R.id.overload_wattlimit));
		assertEquals(R.drawable.btn_rectselect_on, image(device, R.id.overload_buzzeralert));

		device.findViewById(R.id.overload_status).performClick();
		overload = opened(device, OverloadActivity.class);
		((TextView) overload.findViewById(R.id.overload_limit)).setText("4500");
		overload.findViewById(R.id.btn_overload).performClick();
		answer(device, overload);
		assertEquals(3000, meter.overloadLimit);
		assertEquals("3000W", text(device, R.id.overload_wattlimit));
	}

	@Test
	public void actionBarHomeClosesASettingScreen() {
		OverloadActivity overload = Robolectric.setupActivity(OverloadActivity.class);
		// The action bar's home item finishes the screen without saving.
		shadowOf(overload).clickMenuItem(android.R.id.home);
		assertTrue(overload.isFinishing());
	}
}
