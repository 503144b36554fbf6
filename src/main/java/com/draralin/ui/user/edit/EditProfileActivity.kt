/*
 * Screen for editing the user's profile, driven by EditProfilePresenter. On create it asks the
 * presenter to load the profile, and the presenter fills the form back through the EditProfileView
 * setters. Tapping the camera frame or icon requests camera and storage permissions, opens an
 * image chooser, crops the picked image to a square and hands the crop result to the presenter,
 * which returns it through showAvatar. The update button reads the form fields and passes them to
 * saveProfile. languageMap is handed to LocaleNames when the languages are set, and it is read by
 * the selected spinner label when saving.
 */
package com.draralin.ui.user.edit

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.perf.metrics.AppStartTrace
import com.soundcloud.android.crop.Crop
import com.tbruyelle.rxpermissions2.RxPermissions
import com.draralin.R
import com.draralin.R.id as ViewIds
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.user.intro.UpdateIntroActivity
import com.draralin.ui.widgets.BirthdaySelector
import com.draralin.util.LocaleNames
import io.reactivex.Observable
import java.io.File
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import timber.log.Timber

class EditProfileActivity : BaseMvpActivity<EditProfileView, EditProfilePresenter>(), EditProfileView {

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_profile
    }

    /**
     * Looked up with the selected spinner label as key. The value found, or null when no entry
     * matches, is the language that saveProfile receives.
     */
    private val languageMap = HashMap<String, String>()

    override fun createPresenter(): EditProfilePresenter {
        return EditProfilePresenter(this)
    }

    /**
     * Assigned at the end of onCreate. Each subscription in showPhotoSelectorDialog runs the
     * permission request again and emits one Boolean, which is true only when all three
     * permissions are granted.
     */
    private lateinit var cameraAndAlbumGrant : Observable<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.user.edit.EditProfileActivity")

        super.onCreate(savedInstanceState)
        setupToolbar()

        // Fills the form before the listeners are attached. The spinner adapter set here is the
        // one the update button reads.
        presenter.loadProfile()

        findViewById<Button>(ViewIds.updateIntro).setOnClickListener {
            val intent = Intent(this@EditProfileActivity, UpdateIntroActivity::class.java)
            startActivity(intent)
        }

        // The frame and the icon open the same chooser, so either one starts the photo flow.
        findViewById<FrameLayout>(ViewIds.cameraIndicator).setOnClickListener { this@EditProfileActivity.showPhotoSelectorDialog() }
        findViewById<ImageView>(ViewIds.cameraIcon).setOnClickListener { this@EditProfileActivity.showPhotoSelectorDialog() }

        findViewById<Button>(ViewIds.update).setOnClickListener {
            val name = findViewById<EditText>(ViewIds.name).text.toString()
            val birthday = findViewById<BirthdaySelector>(ViewIds.birthdaySelector).getBirthday()
            // getItem at the selected position gives the language name shown in the spinner.
            // languageMap turns that name back into the value sent to the presenter, or into null
            // if the name has no entry.
            val language = languageMap[findViewById<AppCompatSpinner>(ViewIds.languages).adapter
                    .getItem(findViewById<AppCompatSpinner>(ViewIds.languages).selectedItemPosition)]
            val about = findViewById<EditText>(ViewIds.about).text.toString()

            presenter.saveProfile(name, birthday, language, about)
        }

        // The request runs only on subscribe, so building it here prompts nothing. The user sees
        // the dialog the first time they tap the camera.
        cameraAndAlbumGrant = RxPermissions(this)
                .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(ViewIds.toolbar))
        setTitle(R.string.edit_profile)

        val actionBar = this.supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun setLanguages(defaultLanguage: String) {
        val languages = LocaleNames.getSortedLanguageNames(languageMap)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
                languages)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<AppCompatSpinner>(ViewIds.languages).adapter = adapter
        // Selects the entry equal to defaultLanguage, which the presenter passes as a display
        // name. It must therefore match one of the sorted names for the right item to be chosen.
        findViewById<AppCompatSpinner>(ViewIds.languages).setSelection(adapter.getPosition(defaultLanguage))
    }

    override fun setName(name: String) {
        findViewById<EditText>(ViewIds.name).setText(name)
    }

    override fun showAvatar(uri: Uri) {
        // Shows the camera indicator each time an avatar appears, both for the stored thumbnail
        // and after a new image has been processed.
        findViewById<FrameLayout>(ViewIds.cameraIndicator).visibility = View.VISIBLE

        loadAvatar(uri)
    }

    private fun loadAvatar(uri: Uri) {
        // autoRotate turns the image by its EXIF orientation, so camera shots display upright.
        val request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setRotationOptions(com.facebook.imagepipeline.common.RotationOptions.autoRotate())
                .build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request).setOldController(findViewById<SimpleDraweeView>(ViewIds.avatar).controller).build()
        findViewById<SimpleDraweeView>(ViewIds.avatar).controller = controller
    }

    override fun setAbout(about: String) {
        findViewById<EditText>(ViewIds.about).setText(about)
    }

    override fun setBirthday(year: Int, month: Int, day: Int) {
        findViewById<BirthdaySelector>(ViewIds.birthdaySelector).setBirthday(year, month, day)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the screen without saving, then still falls through to the
        // superclass handler.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showPhotoSelectorDialog() {
        cameraAndAlbumGrant.subscribe({ granted ->
            if(granted) {
                // The 0 is the type value that EasyImage echoes back as type in its callbacks.
                EasyImage.openChooserWithDocuments(this@EditProfileActivity, getString(R.string.add_photo), 0)
            }
        }, {Timber.e(it)})
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // EasyImage handles only its own results. The crop result is checked separately below, so
        // both checks run on every result.
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Each crop writes to the same cache file, overwriting the last one. Only the
                // first picked file is cropped.
                val outputUri = Uri.fromFile(File(cacheDir, "cropped"))
                Crop.of(Uri.fromFile(imageFiles.first()), outputUri)
                        .asSquare()
                        .start(this@EditProfileActivity)
            }

            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
                Timber.e(e, "Image picker error - source:%s - type:%d", source, type)
                Toast.makeText(this@EditProfileActivity, R.string.load_image_error, Toast.LENGTH_LONG).show()
            }
        })

        // A successful crop turns the output Uri's path into a File for upload. A crop error shows
        // a toast, and a cancelled crop does nothing.
        if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                val resultUri = Crop.getOutput(data)

                presenter.uploadImage(File(resultUri.path))
            } else if (resultCode == Crop.RESULT_ERROR) {
                Toast.makeText(this, R.string.unsupported_image_format, Toast.LENGTH_LONG).show()
                if (data != null) {
                    Timber.d("Crop image error: %s", Crop.getError(data).message)
                }
            }
        }
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.user.edit.EditProfileActivity")

        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.user.edit.EditProfileActivity")

        super.onStart()
    }
}
