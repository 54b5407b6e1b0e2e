/*
 * Carries the check-in changes made locally for one registration: a set of boolean "updated"
 * flags, the new values and string timestamps for check-in, bib number, waivers, answers and
 * add-ons, and the participant's name parts, wave and signed waiver ids. Every field starts at its
 * Java default (false or null) and changes only through its setter, with no validation. equals and
 * hashCode cover every instance field except signedWaiverIds. getParticipantName builds a display
 * name from the three private name getters.
 */
package com.pelvivio.aps.onsite.service.database;

import app.log.Logger;

import java.util.List;

public class LocalCheckInUpdatedRegInfo
{
   /**
    * Prefixed to each debug message that getParticipantName logs.
    */
   protected final static String TAG = "LocalCheckInUpdatedRegInfo";

   /**
    * The flags are independent of the value fields: setting bibNumber does not set
    * bibNumberUpdated, and setCheckinNewStatus does not set checkinUpdated, so callers must set
    * each one themselves.
    */
   private boolean bibNumberUpdated;
   private boolean checkinUpdated;
   private boolean waiversUpdated;
   private boolean answersUpdated;
   private boolean addonUpdated;

   private boolean aweConfirmed;

   private boolean checkinNewStatus;
   private boolean waiverSigned;
   private boolean waiverUploaded;

   /**
    * Timestamps are plain strings that nothing here parses or checks, and equals compares them as
    * text, so the same instant written two different ways makes two objects unequal.
    */
   private String checkinTimeStamp;
   private String bibNumberTimeStamp;
   private String waiverSignedTimeStamp;
   private String answersTimeStamp;

   /**
    * Field names such as checkinDevice and waiverSignature match column constants in
    * LocalRegistrationDatabaseConsts. The answers fields do not: those columns are spelled
    * answerJson, answerUpdated and answerUpdateTimeStamp.
    */
   private String bibNumber;
   private String waiverSignature;
   private String checkinEmail;
   private String checkinDevice;
   /**
    * answersJson and addonJson are kept as raw JSON text and compared character by character, so
    * equivalent JSON with keys in another order counts as a difference.
    */
   private String answersJson;

   private String firstName;
   private String middleName;
   private String lastName;

   private String registrationId;
   private String wave;

   private String addonJson;

   /**
    * Held by reference: the setter keeps the caller's list and the getter returns that same list,
    * so edits on either side are shared. It takes no part in equals or hashCode.
    */
   private List<Long> signedWaiverIds;

   /**
    * These private getters return the raw, untrimmed fields and are read only by equals, hashCode
    * and getParticipantName.
    */
   private String getFirstName()
   {
      return firstName;
   }

   private String getLastName()
   {
      return lastName;
   }

   private String getMiddleName()
   {
      return middleName;
   }

   /**
    * Returns false at the first field that differs. Name strings are compared untrimmed, so " Ana"
    * and "Ana" differ. Two objects that differ only in signedWaiverIds are equal.
    */
   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      // The exact-class check means an instance of a subclass never equals an instance of this
      // class.
      if (o == null || getClass() != o.getClass())
         return false;

      LocalCheckInUpdatedRegInfo info = (LocalCheckInUpdatedRegInfo) o;

      if (checkinUpdated != info.checkinUpdated)
         return false;
      if (checkinNewStatus != info.checkinNewStatus)
         return false;
      if (bibNumberUpdated != info.bibNumberUpdated)
         return false;
      if (waiversUpdated != info.waiversUpdated)
         return false;
      if (waiverSigned != info.waiverSigned)
         return false;
      if (waiverUploaded != info.waiverUploaded)
         return false;
      if (answersUpdated != info.answersUpdated)
         return false;
      if (addonUpdated != info.addonUpdated) return false;
      if (aweConfirmed != info.aweConfirmed) return false;
      // Null-safe string comparison: two nulls match, null against non-null differs, and otherwise
      // String.equals decides.
      if (registrationId != null ? !registrationId.equals(info.registrationId) : info.registrationId != null)
         return false;
      if (checkinTimeStamp != null ? !checkinTimeStamp.equals(info.checkinTimeStamp) : info.checkinTimeStamp != null)
         return false;
      if (bibNumber != null ? !bibNumber.equals(info.bibNumber) : info.bibNumber != null)
         return false;
      if (bibNumberTimeStamp != null ? !bibNumberTimeStamp.equals(info.bibNumberTimeStamp) : info.bibNumberTimeStamp != null)
         return false;

      if (waiverSignature != null ? !waiverSignature.equals(info.waiverSignature) : info.waiverSignature != null)
         return false;
      if (waiverSignedTimeStamp != null ? !waiverSignedTimeStamp.equals(info.waiverSignedTimeStamp) : info.waiverSignedTimeStamp != null)
         return false;
      if (checkinEmail != null ? !checkinEmail.equals(info.checkinEmail) : info.checkinEmail != null)
         return false;
      if (checkinDevice != null ? !checkinDevice.equals(info.checkinDevice) : info.checkinDevice != null)
         return false;
      if (answersJson != null ? !answersJson.equals(info.answersJson) : info.answersJson != null)
         return false;
      if (answersTimeStamp != null ? !answersTimeStamp.equals(info.answersTimeStamp) : info.answersTimeStamp != null)
         return false;
      if (getFirstName() != null ? !getFirstName().equals(info.getFirstName()) : info.getFirstName() != null)
         return false;
      if (getMiddleName() != null ? !getMiddleName().equals(info.getMiddleName()) : info.getMiddleName() != null)
         return false;
      if (getLastName() != null ? !getLastName().equals(info.getLastName()) : info.getLastName() != null)
         return false;
      if (getWave() != null ? !getWave().equals(info.getWave()) : info.getWave() != null)
         return false;
      return addonJson != null ? addonJson.equals(info.addonJson) : info.addonJson == null;

   }

   public String getAddonJson()
   {
      return addonJson;
   }

   public String getAnswersJson()
   {
      return answersJson;
   }

   public String getAnswersTimeStamp()
   {
      return answersTimeStamp;
   }

   public String getBibNumber()
   {
      return bibNumber;
   }

   public String getBibNumberTimeStamp()
   {
      return bibNumberTimeStamp;
   }

   public String getCheckinDevice()
   {
      return checkinDevice;
   }

   public String getCheckinEmail()
   {
      return checkinEmail;
   }

   public String getCheckinTimeStamp()
   {
      return checkinTimeStamp;
   }

   /**
    * Returns "Last, First" when there is no middle name, or "Last, First Middle" when there is
    * one, with each part trimmed; when only the middle name is set, it returns that alone. Any
    * other combination logs a debug message and returns "", so the result is never null. Example:
    * first " Ana ", middle "Marie", last "Lee" gives "Lee, Ana Marie". Only null counts as
    * missing, so first "" with last "Lee" gives "Lee, ".
    */
   public String getParticipantName()
   {
      String result = "";
      if (getMiddleName() == null) {
         if (getFirstName() != null && getLastName() != null) {
            result = getLastName().trim() + ", " + getFirstName().trim();
         } else {
            // Here the middle name is null and first or last is null, so the result stays "".
            Logger.debug(this.getClass(), TAG + " Invalid name found, empty first name or last name");
         }
      } else {
         if (getFirstName() != null && getLastName() != null) {
            result = getLastName().trim() + ", " + getFirstName().trim() + " " + getMiddleName().trim();
         } else if (getFirstName() == null && getLastName() == null) {
            // First and last are both null while the middle name is set, so the trimmed middle
            // name is the whole result.
            result = getMiddleName().trim();
         } else {
            // Exactly one of first or last is null here, so the name is logged and left as "".
            Logger.debug(this.getClass(), TAG + " Invalid name found, empty first name or last name");
         }
      }
      return result;
   }

   public String getRegistrationId()
   {
      return registrationId;
   }

   public List<Long> getSignedWaiverIds()
   {
      return signedWaiverIds;
   }

   public String getWaiverSignature()
   {
      return waiverSignature;
   }

   public String getWaiverSignedTimeStamp()
   {
      return waiverSignedTimeStamp;
   }

   public String getWave()
   {
      return wave;
   }

   /**
    * Folds in the same fields that equals compares, multiplying by 31 at each step, with null
    * counting as 0 and booleans as 1 or 0. Equal objects therefore get equal hashes, and any field
    * added to equals must be added here too. A default instance, with everything null or false,
    * hashes to 0. Every field is mutable, so changing one after the object goes into a hash-based
    * collection means it can no longer be found there.
    */
   @Override
   public int hashCode()
   {
      int result = registrationId != null ? registrationId.hashCode() : 0;
      result = 31 * result + (checkinUpdated ? 1 : 0);
      result = 31 * result + (checkinNewStatus ? 1 : 0);
      result = 31 * result + (checkinTimeStamp != null ? checkinTimeStamp.hashCode() : 0);
      result = 31 * result + (bibNumberUpdated ? 1 : 0);
      result = 31 * result + (bibNumber != null ? bibNumber.hashCode() : 0);
      result = 31 * result + (bibNumberTimeStamp != null ? bibNumberTimeStamp.hashCode() : 0);
      result = 31 * result + (waiversUpdated ? 1 : 0);
      result = 31 * result + (waiverSigned ? 1 : 0);
      result = 31 * result + (waiverSignature != null ? waiverSignature.hashCode() : 0);
      result = 31 * result + (waiverSignedTimeStamp != null ? waiverSignedTimeStamp.hashCode() : 0);
      result = 31 * result + (waiverUploaded ? 1 : 0);
      result = 31 * result + (checkinEmail != null ? checkinEmail.hashCode() : 0);
      result = 31 * result + (checkinDevice != null ? checkinDevice.hashCode() : 0);
      result = 31 * result + (answersUpdated ? 1 : 0);
      result = 31 * result + (answersJson != null ? answersJson.hashCode() : 0);
      result = 31 * result + (answersTimeStamp != null ? answersTimeStamp.hashCode() : 0);
      result = 31 * result + (getFirstName() != null ? getFirstName().hashCode() : 0);
      result = 31 * result + (getMiddleName() != null ? getMiddleName().hashCode() : 0);
      result = 31 * result + (getLastName() != null ? getLastName().hashCode() : 0);
      result = 31 * result + (getWave() != null ? getWave().hashCode() : 0);
      result = 31 * result + (addonUpdated ? 1 : 0);
      result = 31 * result + (addonJson != null ? addonJson.hashCode() : 0);
      result = 31 * result + (aweConfirmed ? 1 : 0);
      return result;
   }

   public boolean isAddonUpdated()
   {
      return addonUpdated;
   }

   public boolean isAnswersUpdated()
   {
      return answersUpdated;
   }

   public boolean isAweConfirmed()
   {
      return aweConfirmed;
   }

   public boolean isBibNumberUpdated()
   {
      return bibNumberUpdated;
   }

   public boolean isCheckinNewStatus()
   {
      return checkinNewStatus;
   }

   public boolean isCheckinUpdated()
   {
      return checkinUpdated;
   }

   public boolean isWaiverSigned()
   {
      return waiverSigned;
   }

   public boolean isWaiverUploaded()
   {
      return waiverUploaded;
   }

   public boolean isWaiversUpdated()
   {
      return waiversUpdated;
   }

   public void setAddonJson(String addonJson)
   {
      this.addonJson = addonJson;
   }

   public void setAddonUpdated(boolean addonUpdated)
   {
      this.addonUpdated = addonUpdated;
   }

   public void setAnswersJson(String answersJson)
   {
      this.answersJson = answersJson;
   }

   public void setAnswersTimeStamp(String answersTimeStamp)
   {
      this.answersTimeStamp = answersTimeStamp;
   }

   public void setAnswersUpdated(boolean answersUpdated)
   {
      this.answersUpdated = answersUpdated;
   }

   public void setAweConfirmed(boolean aweConfirmed)
   {
      this.aweConfirmed = aweConfirmed;
   }

   public void setBibNumber(String bibNumber)
   {
      this.bibNumber = bibNumber;
   }

   public void setBibNumberTimeStamp(String bibNumberTimeStamp)
   {
      this.bibNumberTimeStamp = bibNumberTimeStamp;
   }

   public void setBibNumberUpdated(boolean bibNumberUpdated)
   {
      this.bibNumberUpdated = bibNumberUpdated;
   }

   public void setCheckinDevice(String checkinDevice)
   {
      this.checkinDevice = checkinDevice;
   }

   public void setCheckinEmail(String checkinEmail)
   {
      this.checkinEmail = checkinEmail;
   }

   public void setCheckinNewStatus(boolean checkinNewStatus)
   {
      this.checkinNewStatus = checkinNewStatus;
   }

   public void setCheckinTimeStamp(String checkinTimeStamp)
   {
      this.checkinTimeStamp = checkinTimeStamp;
   }

   public void setCheckinUpdated(boolean checkinUpdated)
   {
      this.checkinUpdated = checkinUpdated;
   }

   public void setFirstName(String firstName)
   {
      this.firstName = firstName;
   }

   public void setLastName(String lastName)
   {
      this.lastName = lastName;
   }

   public void setMiddleName(String middleName)
   {
      this.middleName = middleName;
   }

   public void setRegistrationId(String registrationId)
   {
      this.registrationId = registrationId;
   }

   public void setSignedWaiverIds(List<Long> signedWaiverIds)
   {
      this.signedWaiverIds = signedWaiverIds;
   }

   public void setWaiverSignature(String waiverSignature)
   {
      this.waiverSignature = waiverSignature;
   }

   public void setWaiverSigned(boolean waiverSigned)
   {
      this.waiverSigned = waiverSigned;
   }

   public void setWaiverSignedTimeStamp(String waiverSignedTimeStamp)
   {
      this.waiverSignedTimeStamp = waiverSignedTimeStamp;
   }

   public void setWaiverUploaded(boolean waiverUploaded)
   {
      this.waiverUploaded = waiverUploaded;
   }

   public void setWaiversUpdated(boolean waiversUpdated)
   {
      this.waiversUpdated = waiversUpdated;
   }

   public void setWave(String wave)
   {
      this.wave = wave;
   }
}
