/*
 * Turns per-frame scene reports into Firebase events and deduplicates them against the last scene
 * and case it logged. observe() runs every frame and sends screen_view when the scene changes, or
 * when the case changes within an investigation scene. It also sends any milestone event it is
 * given.
 */
package dev.pelbevan.littledetectiveclub;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/// 场景或案件变化时记录 screen_view，并转发原生层给出的案件事件。
final class ClubAnalytics {
    private final FirebaseAnalytics analytics;
    private String previousScene = "";
    private int previousCase = -1;

    ClubAnalytics(FirebaseAnalytics analytics) { this.analytics = analytics; }

    void observe(String scene, int caseId, String milestone) {
        // Frames with no change and no milestone return here, which is the common case.
        if (scene.equals(previousScene) && caseId == previousCase && milestone.isEmpty()) return;
        boolean investigating = scene.equals("search") || scene.equals("clue") ||
                scene.equals("lab") || scene.equals("solve") || scene.equals("win");
        // The level name is caseId + 1 in at least two digits: case 0 gives "case_01" and case 9
        // gives "case_10".
        String level = (caseId < 9 ? "case_0" : "case_") + (caseId + 1);
        // Outside investigation scenes a case change alone logs nothing and leaves previousCase
        // unchanged.
        if (!scene.equals(previousScene) || (investigating && caseId != previousCase)) {
            previousScene = scene;
            previousCase = caseId;
            Bundle bundle = gameFields();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, investigating ? scene + "/" + level : scene);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ClubActivity");
            bundle.putString("club_scene", scene);
            if (investigating) bundle.putLong("case_number", caseId + 1);
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
        if (milestone.isEmpty()) return;
        Bundle bundle = gameFields();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, level);
        bundle.putLong("case_number", caseId + 1);
        // Only level_end carries success = 1; other milestones are sent with the common fields
        // alone.
        if (milestone.equals(FirebaseAnalytics.Event.LEVEL_END)) bundle.putLong("success", 1L);
        analytics.logEvent(milestone, bundle);
    }

    private static Bundle gameFields() {
        Bundle bundle = new Bundle();
        bundle.putString("game_id", "little_detective_club");
        bundle.putString("game_name", "小小侦探社");
        return bundle;
    }
}
