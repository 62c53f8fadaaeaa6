package com.cyvotro.views;

import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.cyvotro.R;
import com.cyvotro.Seed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My info row 4 opens the notification settings; each switch reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void signIn() {
		Seed.signIn(RuntimeEnvironment.getApplication());
	}

	@Test
	public void eachSwitchReachesTheServer() {
		// signed in with an address that holds a '+'
		TabsTest.session("yuna-key");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, MyInfoTest.row(MyInfoTest.myInfo(), 4)).setup().get();
		// the seed has every switch on (noti_flag 15, noti_flag2 6); each tap turns one off
		int[] switches = {R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch4, R.id.switch5, R.id.switch6};
		// The profile expected after each tap, as the switches go off in turn: noti_flag2 goes 6,
		// 4, 0 and noti_flag goes 15, 13, 12, 8, 0. Each switch clears one bit, and the taps add
		// up, so their order matters.
		String[] flags = {"<noti_flag>15</noti_flag><noti_flag2>4</noti_flag2>", "<noti_flag>15</noti_flag><noti_flag2>0</noti_flag2>",
				"<noti_flag>13</noti_flag>", "<noti_flag>12</noti_flag>", "<noti_flag>8</noti_flag>", "<noti_flag>0</noti_flag><noti_flag2>0</noti_flag2>"};
		for (int i = 0; i < switches.length; i++) {
			Switch s = setting.findViewById(switches[i]);
			assertTrue(s.isChecked());
			s.performClick();
			String flag = flags[i];
			Seed.await(() -> MyInfoTest.get("https://api.service.example/mobile/xml/get_profile.php?session_key=yuna-key").contains(flag));
		}
	}
}
