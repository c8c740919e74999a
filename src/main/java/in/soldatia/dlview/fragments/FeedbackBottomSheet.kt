/*
 * A bottom sheet that shows one attendee's name, gender, age group and occupation, lets the user
 * pick like or dislike and type feedback, and hands both back through FeedbackCallback on submit.
 * setAttendeeData must be called before the views are created and setListener before submit is
 * pressed, since both fill lateinit fields that are read then. onCreateView binds the views and
 * keeps isLike in step with the radio group. onViewCreated fills the views from the attendee and
 * wires submit to report and dismiss.
 */
package `in`.soldatia.dlview.fragments

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup

import `in`.soldatia.dlview.R
import `in`.soldatia.dlview.customview.OverpassBoldTextView
import `in`.soldatia.dlview.customview.OverpassExtraLightTextView
import `in`.soldatia.dlview.models.Attendees

class FeedbackBottomSheet : BottomSheetDialogFragment() {

    private lateinit var name: OverpassBoldTextView
    private lateinit var occupation: OverpassExtraLightTextView
    private lateinit var genderAge: OverpassExtraLightTextView
    private lateinit var likeGroup: RadioGroup
    private lateinit var attendees: Attendees

    /**
     * Held as "1" for like and "0" otherwise, and passed to onSubmit as this string. It starts at
     * "0", so submitting without touching the group reports a dislike.
     */
    private var isLike = "0"
    private lateinit var userFeedback: EditText
    var feedback = ""
    lateinit var callback: FeedbackCallback


    fun isLike(): String {
        return isLike
    }

    fun setLike(like: String) {
        this.isLike = like
    }

    fun setListener(listener: FeedbackCallback) {
        this.callback = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout =
            inflater.inflate(R.layout.bottom_sheet_feedback, container, false)
        likeGroup = layout.findViewById(R.id.like_group)
        name = layout.findViewById(R.id.name)
        genderAge = layout.findViewById(R.id.gender_age)
        occupation = layout.findViewById(R.id.occupation)
        userFeedback = layout.findViewById(R.id.user_feedback)

        // Fires on every checked change, including the programmatic check in onViewCreated, so a
        // restored answer also sets isLike.
        likeGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.like_button)
                setLike("1")
            else
                setLike("0")
        }
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val submit = view.findViewById<Button>(R.id.submit)

        if (attendees != null) {
            name.text = attendees.name
            genderAge.text = attendees.gender + " | " + attendees.ageGroup
            occupation.text = attendees.occupation

            // A previous answer is restored only when isShow is set. An isLike of 0 checks dislike
            // and any other value checks like, so 2 checks like.
            if (attendees.isShow) {
                if (attendees.isLike == 0)
                    likeGroup.check(R.id.dislike_button)
                else
                    likeGroup.check(R.id.like_button)

                // A null or empty earlier feedback leaves the text box as the layout has it.
                if (!TextUtils.isEmpty(attendees.feedback)) {
                    userFeedback.setText(attendees.feedback)
                }
            }
        }

        // The text is read at click time, stored in feedback and sent with isLike() before the
        // sheet closes. Because of the safe call, nothing is wired if the layout has no submit
        // button.
        submit?.setOnClickListener {
            feedback = userFeedback.text.toString()
            callback.onSubmit(isLike(), feedback)
            dismiss()
        }
    }

    fun setAttendeeData(attendees: Attendees) {
        this.attendees = attendees
    }

    interface FeedbackCallback {
        fun onSubmit(isLike: String, feedback: String)
    }
}
