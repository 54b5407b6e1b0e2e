package com.pelvivio.aps.onsite.activities;

/**
 * A screen that scans barcodes with the camera and is told when scanning cannot go on.
 */
public class ScanEnabledActivity extends QrCodeScanActivity
{
    @Override
    protected void onScanFinished()
    {
        onScanUnavailable();
    }

    /** Called when the camera failed and scanning stopped; does nothing unless overridden. */
    protected void onScanUnavailable()
    {
    }
}
