/*
 * Builds NoticeDetailActivity from an intent that carries an ask and an answer, and checks that
 * the title and description views show those strings unchanged.
 */
package com.cyvotro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.cyvotro.views.NoticeDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FAQ answer shows the question and its answer it is started with. */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailTest {

	@Test
	public void showsTheQuestionAndItsAnswer() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class)
				.putExtra("ask", "How do I earn points?").putExtra("answer", "Apply to a mission and get selected.");
		// No sign-in runs in this class, so the shown texts can only come from the intent's
		// extras.
		NoticeDetailActivity a = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
		assertEquals("How do I earn points?", ((TextView) a.findViewById(R.id.joule_title)).getText().toString());
		assertEquals("Apply to a mission and get selected.", ((TextView) a.findViewById(R.id.joule_desc)).getText().toString());
	}
}
