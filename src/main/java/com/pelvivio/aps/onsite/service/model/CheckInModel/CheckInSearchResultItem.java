/*
 * Holds a fixed copy of a RegistrationDisplayObject's type, color, status and two text lines,
 * taken once in the constructor. The getters return these stored values, so later changes to the
 * source object are not seen.
 */
package com.pelvivio.aps.onsite.service.model.CheckInModel;

import com.pelvivio.aps.onsite.data.checkinSearchDisplay.RegistrationDisplayObject;

public class CheckInSearchResultItem implements RegistrationDisplayObject {
    private int color;
    private String line1;
    private String line2;
    private String status;
    private int type;

    /**
     * obj must be non-null, and each of its getters is called exactly once here.
     */
    public CheckInSearchResultItem(RegistrationDisplayObject obj) {
        this.line1 = obj.getLine1();
        this.line2 = obj.getLine2();
        this.status = obj.getStatus();
        this.type = obj.getType();
        this.color = obj.getColor();
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public int getColor() {
        return this.color;
    }

    @Override
    public String getLine1() {
        return this.line1;
    }

    @Override
    public String getLine2() {
        return this.line2;
    }

    @Override
    public String getStatus() {
        return this.status;
    }
}
