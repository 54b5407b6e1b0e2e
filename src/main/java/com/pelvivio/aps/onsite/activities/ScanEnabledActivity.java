package com.pelvivio.aps.onsite.activities;

/**
 * The scanning screens' base as they name it (CheckInActivity, BiBAssignmentActivity): QrCodeScanActivity.
 */
public class ScanEnabledActivity extends QrCodeScanActivity
{
}
