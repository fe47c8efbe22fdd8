/*
 * Feeds ClubAnalytics a series of scene, case-index and event observations and compares the logged
 * analytics lines, with game_ parameters stripped out. A screen_view is logged only when the scene
 * changes, or when the case changes on a scene that reports a case. Milestone events are logged as
 * well, and case numbers are reported as the index plus one.
 */
package dev.pelbevan.littledetectiveclub;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClubAnalyticsTest {
    final ClubAnalytics analytics = new ClubAnalytics(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()));

    List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg.replaceAll(" game_\\S+", "")).collect(Collectors.toList());
    }

    @Test public void logsChangesAndMilestonesOnly() {
        analytics.observe("town", 0, "");
        analytics.observe("town", 0, "");
        // A case change on town logs nothing, since the town screen carries no case number.
        analytics.observe("town", 7, "");
        analytics.observe("clue", 8, "");
        // The case change logs a screen_view for case_10 first, then level_start; level_end adds
        // success=1.
        analytics.observe("clue", 9, "level_start");
        analytics.observe("clue", 9, "level_end");
        assertEquals(List.of(
                "screen_view club_scene=town screen_class=ClubActivity screen_name=town",
                "screen_view case_number=9 club_scene=clue screen_class=ClubActivity screen_name=clue/case_09",
                "screen_view case_number=10 club_scene=clue screen_class=ClubActivity screen_name=clue/case_10",
                "level_start case_number=10 level_name=case_10",
                "level_end case_number=10 level_name=case_10 success=1"), events());
    }
}
