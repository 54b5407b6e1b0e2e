/*
 * Shows a drawing pad where a registrant signs the waiver, and returns the resulting image file to
 * the caller as the result intent's data. The registration comes from the cart, either by
 * EXTRA_REGISTRATION_INDEX or as the working registration, and subclasses may override
 * resolveRegistration and onExtraSetup. A signature already saved for the registration is drawn as
 * the pad's background and can be reused without redrawing. Continue stays disabled until there is
 * a signature. On Continue, a new drawing is written as a PNG into the event model's waiver image
 * directory; otherwise the existing file's URI is returned.
 */
package com.pelvivio.aps.onsite.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;
import com.pelvivio.aps.onsite.data.Registration;
import com.pelvivio.aps.onsite.data.ShoppingCart;
import com.pelvivio.aps.onsite.widgets.SignatureView;

import app.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegistrationSignatureCaptureActivity extends OnSiteBaseActivity
{

    Registration registration;

    SignatureView signatureView;

    TextView continueButton;

    TextView clearButton;

    /**
     * Set on any stroke; decides whether Continue saves a new file or reuses the stored one.
     */
    boolean signatureChanged = false;

    protected String buildFingerPrintFileName()
    {
        // With event id 42 and getRegistrationFullName("_") giving "Ann_Lee", the name is
        // "42-Ann_Lee-FINGER_PRINT.PNG"; the same registration always maps to the same file, so a
        // new save replaces the old one.
        return selectedEvent.getId() + "-" + this.registration.getRegistrationFullName("_") + "-FINGER_PRINT" + ".PNG";
    }

    private Uri getWaiverImageUri(String name)
    {

        File f = new File(getEventModel2().getWaiverImageDirectoryFile(), name);
        return Uri.fromFile(f);

    }

    private int getRegistrationIndex()
    {
        // The -1 default is never used for a lookup here, since resolveRegistration checks
        // hasExtra first.
        return getIntent().getExtras().getInt("EXTRA_REGISTRATION_INDEX", -1);
    }

    private Uri saveSignatureImage()
    {

        Bitmap bitmap = this.signatureView.getSignatureBitmap();

        boolean error = false;

        File f = new File(getEventModel2().getWaiverImageDirectoryFile(), this.buildFingerPrintFileName());
        // When the view gives no bitmap, nothing is written and the URI of the expected file is
        // still returned.
        if (bitmap != null)
        {
            FileOutputStream ostream = null;
            try
            {
                // Scaled to 600 by 300 pixels without filtering before writing.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300 * 2, 150 * 2, false);

                ostream = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);

            }
            catch (FileNotFoundException e)
            {
                Logger.error(this.getClass(), "FileNotFoundException", e);
                // Only a failure to open the file leads to a null return; an error while closing
                // is logged and the URI is still returned.
                error = true;
            }
            finally
            {
                if (ostream != null)
                {
                    try
                    {
                        ostream.close();
                    }
                    catch (IOException e)
                    {
                        Logger.error(this.getClass(), "CloseFileOutputStreamError", e);
                    }
                }
            }
            if (error)
            {
                return null;
            }
        }

        return Uri.fromFile(f);
    }

    private void loadSignatureImage(String name)
    {
        File f = new File(getEventModel2().getWaiverImageDirectoryFile(), name);
        String path = f.getAbsolutePath();
        // decodeFile yields null for a missing or unreadable file, in which case the pad keeps no
        // background.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null)
        {
            this.signatureView.setBackgroundBitmap(bitmap);
        }
    }

    @Override
    protected void setupHeader()
    {
        super.setupHeader();

        String title = getString(R.string.registration_waiver_title);
        title = title.toUpperCase();
        ((TextView) this.findViewById(R.id.header_title)).setText(title);
        this.findViewById(R.id.header_context_sub_title).setVisibility(View.VISIBLE);
        this.findViewById(R.id.header_context_sub_title).setVisibility(View.GONE);
    }

    /**
     * Subclasses may override this to take the registration from elsewhere.
     */
    protected Registration resolveRegistration()
    {
        Registration registration;

        if (getIntent().hasExtra("EXTRA_REGISTRATION_INDEX"))
        {
            registration = (Registration) ShoppingCart.getInstance().getRegistrations().get(this.getRegistrationIndex());
        }
        else
        {
            registration = ShoppingCart.getInstance().getWorkingRegistration();
        }

        return registration;
    }

    /* Hook Methods */
    protected void onExtraSetup()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_capture_layout);

        this.continueButton = (TextView) this.findViewById(R.id.signatureCaptureContinueButton);
        this.signatureView = (SignatureView) this.findViewById(R.id.signature_view);
        this.clearButton = (TextView) this.findViewById(R.id.signature_clear);

        // Continue and Clear start off until the pad reports a stroke or a stored signature is
        // loaded.
        continueButton.setEnabled(false);
        this.clearButton.setVisibility(View.INVISIBLE);

        this.signatureView.setSignatureChangedListener(new SignatureView.SignatureChangedListener()
        {
            @Override
            public void signatureChanged()
            {
                // Only the first stroke while Continue is disabled toggles the buttons; every
                // stroke sets signatureChanged.
                if (!continueButton.isEnabled())
                {
                    continueButton.setEnabled(true);
                    clearButton.setVisibility(View.VISIBLE);
                }
                signatureChanged = true;
            }

            @Override
            public void signatureCleared()
            {
                // signatureChanged is left set, but Continue stays disabled until the user draws
                // again, which sets it anyway.
                continueButton.setEnabled(false);
                clearButton.setVisibility(View.INVISIBLE);
            }
        });

        this.registration = this.resolveRegistration();

        if (this.registration == null)
        {
            Logger.debug(this.getClass(), "missing essential param: registration");
            restartApp();
            return;
        }

        // The hook runs after the registration is resolved and before a stored signature is
        // loaded.
        onExtraSetup();

        // A stored signature enables Continue without any stroke, and signatureChanged stays
        // false, so Continue returns the stored file instead of saving a new one.
        if (!TextUtils.isEmpty(this.registration.getWaiverFingerPrintFileName()))
        {
            this.loadSignatureImage(this.registration.getWaiverFingerPrintFileName());
            continueButton.setEnabled(true);
            this.clearButton.setVisibility(View.VISIBLE);
        }
        this.clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                RegistrationSignatureCaptureActivity.this.signatureView.clearCanvas();
            }
        });


        this.continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri uri;

                if (signatureChanged)
                {
                    uri = saveSignatureImage();
                }
                else
                {
                    uri = getWaiverImageUri(registration.getWaiverFingerPrintFileName());
                }

                if (uri != null)
                {
                    Intent intent = getIntent();
                    // The caller's own intent is returned, with the image URI added as its data.
                    intent.setData(uri);
                    setResult(RESULT_OK, intent);
                }
                else
                {
                    Intent intent = getIntent();
                    // result code 2 signals that the signature could not be saved
                    setResult(2, intent);
                }
                finish();

            }
        });

        this.setupHeader();
    }
}
