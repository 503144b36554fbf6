/*
 * Runs a sign-up wizard inside one activity, where a ViewFlipper shows child 0 at launch and then
 * children 1 to 3 for the looking-for, basic-info and profile-photo steps. Button clicks move the
 * flipper forward, and goBackStep moves it back. The activity is also the RegisterView, so the
 * presenter reports photo progress, success and the countdown back through the overridden view
 * methods. The photo path runs from a permission request to the EasyImage chooser, then through
 * onActivityResult to a square Crop, and ends in presenter.blurImage. The final Save or Skip click
 * reads every field and passes it to presenter.register.
 */
package com.draralin.ui.register

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.AppStartTrace
import com.soundcloud.android.crop.Crop
import com.draralin.R
import com.draralin.analytics.AnalyticsManager
import com.draralin.api.json.user.api.MatchPreference
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.helpers.checkPlayServices
import com.draralin.ui.helpers.handleResolutionResult
import com.draralin.ui.register.record.IntroAudioActivity
import com.draralin.util.LocaleNames
import io.reactivex.Observable
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import timber.log.Timber
import java.io.File
import java.util.Locale
import java.util.concurrent.Callable

/**
 * The activity is its own click listener, checked-change listener and RegisterView, so one onClick
 * and one onCheckedChanged tell the source view apart by reference identity.
 */
class RegisterActivity : BaseMvpActivity<RegisterView, RegisterPresenter>(), View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RegisterView {
    companion object

    /**
     * Copied from the presenter in onCreate after super.onCreate; as a lateinit, any read before
     * that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var analyticsManager: AnalyticsManager

    /**
     * Set once the success overlay is shown; from then on onBackPressed always falls through to
     * the default back behaviour.
     */
    private var successShown: Boolean = false

    override fun createPresenter(): RegisterPresenter {
        return RegisterPresenter(this)
    }

    /**
     * Built once in onCreate and subscribed again on every picker request, so the permission check
     * runs each time the camera icon or frame is tapped.
     */
    private lateinit var cameraAndAlbumGrant: Observable<Boolean>

    /**
     * Filled by LocaleNames.getSortedLanguageNames, keyed by the names shown in the language
     * spinner; the selected name is looked up here to get the value passed to register.
     */
    private val languageMap: HashMap<String, String> = HashMap<String, String>()

    /**
     * Post-incremented when tracked, so the first Next tap reports attempts 1 and a second visit
     * to the step reports 2.
     */
    private var genderAttempts = 1

    private var infoAttempts = 1

    override fun getLayoutId(): Int{
        return R.layout.activity_register
    }

    override fun onStart() {
        // Recorded before super.onStart so the start trace timestamps this activity's onStart.
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.register.RegisterActivity")
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.register.RegisterActivity")
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The performance trace spans the whole of onCreate and is stopped only after the
        // permission observable is built.
        val onCreateTrace = FirebasePerformance.startTrace("Register Activity Create")
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.register.RegisterActivity")
        super.onCreate(savedInstanceState)
        analyticsManager = presenter.mAnalyticsManager
        checkPlayServices(analyticsManager)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        enterFullscreen()
        setupLanguageSpinner()
        val ages: AppCompatSpinner = findViewById<AppCompatSpinner>(R.id.ages)
        // Preselects the item at index 7 of the ages spinner's entries.
        ages.setSelection(7)
        findViewById<Button>(R.id.start).setOnClickListener(this)
        findViewById<Button>(R.id.genderNext).setOnClickListener(this)
        findViewById<Button>(R.id.infoNext).setOnClickListener(this)
        findViewById<Button>(R.id.photoSkip).setOnClickListener(this)
        findViewById<Button>(R.id.photoSave).setOnClickListener(this)
        findViewById<RadioButton>(R.id.myGenderMan).setOnCheckedChangeListener(this)
        findViewById<RadioButton>(R.id.myGenderWoman).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.interestMan).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.interestWoman).setOnCheckedChangeListener(this)
        findViewById<ImageView>(R.id.cameraIcon).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.cameraIndicator).setOnClickListener(this)
        // Enables infoNext only while the trimmed name is non-empty, so typing "  " leaves it
        // disabled.
        findViewById<EditText>(R.id.name).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                val infoNext = findViewById<Button>(R.id.infoNext)
                infoNext.setEnabled(!TextUtils.isEmpty(findViewById<EditText>(R.id.name).text.toString().trim()))
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })
        // The analytics calls run on the computation scheduler and the result is discarded;
        // subscribe() has no error consumer, so a failure goes to RxJava's global error handler.
        Observable.fromCallable<Unit>(Callable {
            analyticsManager.track("Register step start")
            analyticsManager.track("Register")
            (Unit)
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe()
        cameraAndAlbumGrant = com.tbruyelle.rxpermissions2.RxPermissions(this).request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
        onCreateTrace.stop()
    }

    private fun setupLanguageSpinner() {
        // If the device's display language is not among the names, adapter.getPosition returns -1
        // and that value is passed to setSelection.
        var languages: List<String> = LocaleNames.getSortedLanguageNames(languageMap)
        var currentLanguage = Locale.getDefault().displayLanguage
        val adapter = ArrayAdapter(this,
                android.R.layout.simple_spinner_item, languages)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<AppCompatSpinner>(R.id.languages).adapter = adapter
        findViewById<AppCompatSpinner>(R.id.languages).setSelection(adapter.getPosition(currentLanguage))
    }

    /**
     * Leaves the fullscreen mode of the first screen and shows the toolbar without an up arrow;
     * goBackStep returns false on child 1, so back from here leaves the activity.
     */
    fun showLookingForStep() {
        analyticsManager.track("Register step looking for")
        exitFullscreen()
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        findViewById<Toolbar>(R.id.toolbar).setTitle(com.draralin.R.string.registration)
        findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 1
    }

    /**
     * The up arrow is enabled because goBackStep maps child 2 back to the looking-for step.
     */
    fun showBasicInfoStep() {
        analyticsManager.track("Register step basic info")
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setTitle(com.draralin.R.string.basic_info)
        findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 2
    }

    /**
     * Child 3 maps back to the basic-info step in goBackStep.
     */
    fun showProfilePhotoStep() {
        analyticsManager.track("Register step profile photo")
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setTitle(com.draralin.R.string.profile_photo)
        findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 3
    }

    override fun setBusy(busy: Boolean) {
        // The camera icon is visible only while busy.
        // The presenter calls only setBusy(false), once a picked photo is ready, so the icon leaves the preview; the frame still opens the picker.
        findViewById<ImageView>(R.id.cameraIcon).visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * Drives the camera frame's visibility rather than a submit button, so disabling it also hides
     * the tap target that opens the picker.
     */
    override fun setSubmitEnabled(enabled: Boolean) {
        findViewById<FrameLayout>(R.id.cameraIndicator).visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * autoRotate makes Fresco apply the image's EXIF orientation, and passing the old controller
     * lets the drawee reuse it instead of building from scratch.
     */
    override fun showPhotoPreview(imageUri: Uri) {
        val request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                .setRotationOptions(com.facebook.imagepipeline.common.RotationOptions.autoRotate())
                .build()
        findViewById<SimpleDraweeView>(R.id.avatar).setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(request)
                .setOldController(findViewById<SimpleDraweeView>(R.id.avatar).controller)
                .build())
    }

    /**
     * Once a photo is ready, Save replaces Skip; both run the same register path in onClick.
     */
    override fun showPhotoReady() {
        findViewById<Button>(R.id.photoSkip).visibility = View.GONE
        findViewById<Button>(R.id.photoSave).visibility = View.VISIBLE
    }

    /**
     * The countdown text starts at "5" here and is later rewritten by showCountdown with each
     * value the presenter sends.
     */
    override fun onRegisterSuccess() {
        successShown = true
        findViewById<TextView>(R.id.endingText).text = getString(R.string.register_success_text,
                findViewById<EditText>(R.id.name).text.toString())
        findViewById<FrameLayout>(R.id.endingView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.countdownText).text = getString(R.string.register_success_countdown_text, "5");
    }

    /**
     * Starts the next activity, finishes this one, then sets the slide transition, which must
     * follow startActivity and finish to take effect.
     */
    override fun onCountdownFinished() {
        startActivity(Intent(this, IntroAudioActivity::class.java))
        finish()
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out)
    }

    /**
     * Each branch compares against a freshly found view by reference; the forward steps set the
     * slide animation before switching the flipper child.
     */
    override fun onClick(view: View) {
        if (view === findViewById<Button>(R.id.start)) {
            analyticsManager.track("Register step start")
            setForwardAnimation()
            showLookingForStep()
        } else if (view === findViewById<Button>(R.id.genderNext)) {
            analyticsManager.track("Register step looking for", hashMapOf("attempts" to genderAttempts++))
            setForwardAnimation()
            showBasicInfoStep()
        } else if (view === findViewById<Button>(R.id.infoNext)) {
            analyticsManager.track("Register step basic info", hashMapOf("attempts" to infoAttempts++))
            setForwardAnimation()
            showProfilePhotoStep()
        } else if (view === findViewById<ImageView>(R.id.cameraIcon) || view === findViewById<FrameLayout>(R.id.cameraIndicator)) {
            showImagePickerDialog()
        } else if (view === findViewById<Button>(R.id.photoSave) || view === findViewById<Button>(R.id.photoSkip)) {
            // My gender is GENDER_MAN only when myGenderMan is checked and GENDER_WOMAN in every
            // other case, including when neither radio is checked.
            val name = findViewById<EditText>(R.id.name).text.toString().trim()
            val myGender = if (findViewById<RadioButton>(R.id.myGenderMan).isChecked) MatchPreference.GENDER_MAN else MatchPreference.GENDER_WOMAN
            val language = findViewById<AppCompatSpinner>(R.id.languages).let { it.getItemAtPosition(it.selectedItemPosition) }.toString()
            // The selected age label is parsed with toInt at the register call, so a non-numeric
            // entry would throw NumberFormatException.
            val age = findViewById<AppCompatSpinner>(R.id.ages).let { it.getItemAtPosition(it.selectedItemPosition) }
                    .toString()
            // both boxes checked means any gender
            val interest = when {
                // Trace: man and woman both checked gives GENDER_ALL, man alone gives GENDER_MAN,
                // and man unchecked gives GENDER_WOMAN.
                findViewById<CheckBox>(R.id.interestMan).isChecked -> {
                    when {
                        findViewById<CheckBox>(R.id.interestWoman).isChecked -> MatchPreference.GENDER_ALL
                        findViewById<CheckBox>(R.id.interestMan).isChecked -> MatchPreference.GENDER_MAN
                        else -> MatchPreference.GENDER_WOMAN
                    }
                }
                findViewById<CheckBox>(R.id.interestMan).isChecked -> MatchPreference.GENDER_MAN
                else -> MatchPreference.GENDER_WOMAN
            }
            // The !! throws NullPointerException if the selected language name has no entry in
            // languageMap.
            presenter.register(name, myGender, languageMap[language]!!, age.toInt(), interest)
        }
    }

    /**
     * The chooser opens only when all three permissions are granted; a denial does nothing
     * visible, and an error is only logged.
     */
    private fun showImagePickerDialog() {
        cameraAndAlbumGrant.subscribe(io.reactivex.functions.Consumer<Boolean> { granted ->
            if (granted) {
                EasyImage.openChooserWithDocuments(this, getString(R.string.add_photo), 0)
            }
        }, io.reactivex.functions.Consumer<Throwable> { Timber.e(it) })
    }

    /**
     * Home steps back inside the wizard and then still hands the item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            goBackStep()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * From child 2 or 3 the wizard goes back one step; from child 0 or 1 goBackStep returns false
     * and the default back runs. After success, the default runs even though goBackStep has
     * already switched the child.
     */
    override fun onBackPressed() {
        if (!goBackStep() || successShown) {
            super.onBackPressed()
        }
    }

    private fun setForwardAnimation() {
        findViewById<ViewFlipper>(R.id.viewFlipper).setInAnimation(this, R.anim.slide_right_in)
        findViewById<ViewFlipper>(R.id.viewFlipper).setOutAnimation(this, R.anim.slide_left_out)
    }

    private fun setBackwardAnimation() {
        findViewById<ViewFlipper>(R.id.viewFlipper).setInAnimation(this, R.anim.slide_left_in)
        findViewById<ViewFlipper>(R.id.viewFlipper).setOutAnimation(this, R.anim.slide_right_out)
    }

    /**
     * The backward animation is set even when false is returned, so the next flip uses it unless a
     * forward step resets it.
     */
    private fun goBackStep(): Boolean {
        setBackwardAnimation()
        when (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild) {
            2 -> {
                showLookingForStep()
                return true
            }
            3 -> {
                showBasicInfoStep()
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Both flags are swapped together, because FLAG_FORCE_NOT_FULLSCREEN would otherwise override
     * FLAG_FULLSCREEN; exitFullscreen swaps them back.
     */
    private fun enterFullscreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun exitFullscreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Choosing my gender checks the opposite interest: picking man sets interestMan false and
     * interestWoman true. Those setter calls re-enter this method through the checkbox listeners,
     * which then enables genderNext because one box is checked.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        if (compoundButton === findViewById<RadioButton>(R.id.myGenderMan) || compoundButton === findViewById<RadioButton>(R.id.myGenderWoman)) {
            findViewById<CheckBox>(R.id.interestMan).isChecked = findViewById<RadioButton>(R.id.myGenderWoman).isChecked
            findViewById<CheckBox>(R.id.interestWoman).isChecked = findViewById<RadioButton>(R.id.myGenderMan).isChecked
        } else if (compoundButton === findViewById<CheckBox>(R.id.interestMan) || compoundButton === findViewById<CheckBox>(R.id.interestWoman)) {
            findViewById<Button>(R.id.genderNext).setEnabled(findViewById<CheckBox>(R.id.interestMan).isChecked
                    || findViewById<CheckBox>(R.id.interestWoman).isChecked)
        }
    }

    /**
     * Order matters: a Play-services resolution result is consumed first and returns early, then
     * EasyImage handles picker results, and finally the crop result is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (handleResolutionResult(analyticsManager, requestCode, resultCode, data)) {
            return
        }
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                Timber.e(e, "Image picker error - source:%s - type:%d", source, type)
                Toast.makeText(this@RegisterActivity, R.string.load_image_error, Toast.LENGTH_LONG).show()
            }

            override fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource?, type: Int) {
                Timber.d("Image picked - files:%s - type:%d", imageFiles, type)
                // The crop always writes to the same "cropped" file in cacheDir, so each new pick
                // replaces the previous crop; only the first picked file is used.
                val cropped = Uri.fromFile(File(cacheDir, "cropped"))
                Crop.of(Uri.fromFile(imageFiles.first()), cropped)
                        .asSquare().start(this@RegisterActivity)
            }
        })
        if (requestCode == Crop.REQUEST_CROP) {
            when (resultCode) {
                // A crop with RESULT_OK sends the output file to the presenter for blurring; a
                // cancelled crop matches no branch and does nothing.
                Activity.RESULT_OK -> presenter.blurImage(File(Crop.getOutput(data).path))
                Crop.RESULT_ERROR -> {
                    Toast.makeText(this, R.string.unsupported_image_format, Toast.LENGTH_LONG).show()
                    if (data != null) {
                        Timber.d("Crop image error: %s", Crop.getError(data).message)
                    }
                }
            }
        }
    }

    /**
     * Receives the remaining seconds from the presenter and rewrites the text that
     * onRegisterSuccess seeded with "5".
     */
    override fun showCountdown(seconds: Int) {
        findViewById<TextView>(R.id.countdownText).text = getString(R.string.register_success_countdown_text, seconds)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the analytics super properties after the base class has run its own destroy
        // handling.
        presenter.mAnalyticsManager.clearSuperProperties()
    }
}
