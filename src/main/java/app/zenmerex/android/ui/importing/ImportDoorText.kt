/*
 * Holds the user-facing strings for the import screen, plus one function that puts counts into a
 * message. The photo path and the Logbook path each have a title, a lead, a button, ordered steps
 * and a line saying what that path needs. Each "needs" line also has a signed-out variant. Nothing
 * here holds state, so callers choose which string fits the current sign-in and connection status.
 */
package app.zenmerex.android.ui.importing

/**
 * The words on the import door, held together in one place. [title] and [opening] open the door,
 * and [photoSteps] / [logbookSteps] walk each path.
 */
internal object ImportDoorText {
  const val title = "Import"

  /** Names both doors and says they converge. */
  const val opening =
    "You can import a workout and results from other apps' sessions in two ways: straight from " +
      "your Concept2 Logbook, or by handing over a screenshot from ErgZone. Both ways also bring " +
      "in results from your Logbook."

  const val photoTitle = "From a screenshot"

  const val photoLead = "Reads the plan from an ErgZone screenshot, exactly as written — one workout at a time."

  const val photoButton = "Select photos"

  /**
   * This is a plain val rather than a const because const only allows primitives and strings;
   * callers show the entries in list order.
   */
  val photoSteps =
    listOf(
      "Open the workout in ErgZone and take a screenshot. Several, if it is a long one.",
      "Select them here. The intervals and targets are read off the picture and open in the editor.",
      "Matching Logbook sessions are listed underneath, already ticked. Untick any you don't want, then save.",
    )

  /** Tells how many of the picked photos couldn't be read. */
  fun photosPartlyUnreadable(failed: Int, picked: Int): String =
    "$failed of the $picked photos couldn't be read and were not imported — check the workout " +
      "below is complete."

  /**
   * This is for the case where no photo was read; photosPartlyUnreadable covers a partial failure,
   * so failed 2 and picked 5 give "2 of the 5 photos couldn't be read…".
   */
  const val photosUnreadable = "Couldn't read the selected images."

  const val photoNeeds = "Needs a screenshot in your photos, and a connected Logbook for the results"

  /**
   * The signed-out counterpart of photoNeeds; it is needed because screenshots are parsed on the
   * server.
   */
  const val photoNeedsSignIn = "Needs you signed in — the screenshots are read on the server"

  const val photoParseFailed = "Import failed — make sure these are ErgZone screenshots."

  const val logbookTitle = "From your Logbook"

  const val logbookLead =
    "Your Concept2 Logbook results are read all at once and the workouts are guessed from them. " +
      "It is quick, but a workout is built from what you rowed rather than from its real targets."

  const val logbookButton = "Browse the Logbook"

  /**
   * This button replaces logbookButton while no Logbook is connected.
   */
  const val logbookConnectButton = "Connect your Logbook"

  const val connectFailed = "Couldn't connect your Concept2 Logbook."

  const val logbookNeeds = "Needs a connected Logbook"

  const val logbookNeedsSignIn = "Needs you signed in and a Logbook connected to your account"

  /**
   * Unlike photoNeedsSignIn, which describes a requirement, this text is shown when a signed-out
   * user tries to run the import.
   */
  const val photoNeedsSignInToRun = "Sign in to import a workout — the screenshots are read on the server."

  /**
   * These mirror photoSteps in form, with one string per step, shown in order.
   */
  val logbookSteps =
    listOf(
      "Browse your Logbook by workout, or by date if you know when you rowed it.",
      "Pick one. ZenmeRex guesses a plan out of those sessions, so check it before saving.",
      "Save, and go straight back for the next one.",
    )
}
