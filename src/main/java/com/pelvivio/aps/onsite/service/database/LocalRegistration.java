/*
 * Holds one registration's data, read and written as a bean, and configured for Jackson to skip
 * unknown JSON properties instead of failing. First, middle and last names are not stored; each
 * call derives them from participantName. Fields such as categoryName, regNumber, gender and dob
 * have getters but no setters, and the class is final, so code outside it cannot change them once
 * the object is filled. The questions, custom content and purchased add-on arrays are stored and
 * returned as the same instances, so a caller that edits a returned array edits this registration.
 */
package com.pelvivio.aps.onsite.service.database;

import com.pelvivio.aps.onsite.util.RegistrationNameParser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * LocalRegistration type used for database storage
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LocalRegistration
{
   private long id;
   private String registrationStatus;
   private String categoryName;
   private long priceCategoryId;
   private String regNumber;
   private String wave;
   private String membershipSnapshot;
   /**
    * participantName is the single source for the three name getters, so setParticipantName
    * changes the first, middle and last names together.
    */
   private String participantName;
   private String division;
   private String priceTypeName;
   private String teamName;
   private String phoneNumber;
   private String bibNumber;
   private String gender;
   private String email;
   private String dob;
   private String teeShirtSize;
   private String emergencyContactName;
   private String emergencyContactPhone;
   private boolean checkedIn;
   private boolean teamCaptain;
   private boolean signWaiver;
   private LocalQuestion[] questions;
   private LocalCustomContent[] onSiteCustomContent;
   /**
    * Spelled packetGroupName, unlike the packageGroupName field of LocalPackageGroup and the
    * packageGroupName column constant.
    */
   private String packetGroupName;
   /**
    * This flag has no setter and is not tied to purchasedAddons; nothing here keeps the two in
    * step.
    */
   private boolean purchasedAddon;
   private LocalPurchasedAddons[] purchasedAddons;

   // namePart: 1 = first, 2 = middle, 3 = last
   private String getNamePartFromParticipantName(int namePart)
   {
      // Builds a new parser on every call and caches nothing, so each name getter parses
      // participantName again. What comes back for a null name or a missing part is up to
      // RegistrationNameParser.
      return new RegistrationNameParser().getNamePartFromParticipantName(namePart, participantName);
   }


   public String getBibNumber()
   {
      return bibNumber;
   }

   public String getCategoryName()
   {
      return categoryName;
   }

   public String getDivision()
   {
      return division;
   }

   public String getDob()
   {
      return dob;
   }

   public String getEmail()
   {
      return email;
   }

   public String getEmergencyContactName()
   {
      return emergencyContactName;
   }

   public String getEmergencyContactPhone()
   {
      return emergencyContactPhone;
   }

   public String getFirstName()
   {
      return getNamePartFromParticipantName(1);
   }

   public String getGender()
   {
      return gender;
   }

   public long getId()
   {
      return id;
   }

   public String getLastName()
   {
      return getNamePartFromParticipantName(3);
   }

   public String getMembershipSnapshot()
   {
      return membershipSnapshot;
   }

   public String getMiddleName()
   {
      return getNamePartFromParticipantName(2);
   }

   public LocalCustomContent[] getOnSiteCustomContent()
   {
      return onSiteCustomContent;
   }

   public String getPacketGroupName()
   {
      return packetGroupName;
   }

   public String getParticipantName()
   {
      return participantName;
   }

   public String getPhoneNumber()
   {
      return phoneNumber;
   }

   public long getPriceCategoryId()
   {
      return priceCategoryId;
   }

   public String getPriceTypeName()
   {
      return priceTypeName;
   }

   public LocalPurchasedAddons[] getPurchasedAddons()
   {
      return purchasedAddons;
   }

   public LocalQuestion[] getQuestions()
   {
      return questions;
   }

   public String getRegNumber()
   {
      return regNumber;
   }

   public String getRegistrationStatus()
   {
      return registrationStatus;
   }

   public String getTeamName()
   {
      return teamName;
   }

   public String getTeeShirtSize()
   {
      return teeShirtSize;
   }

   public String getWave()
   {
      return wave;
   }

   public boolean isCheckedIn()
   {
      return checkedIn;
   }

   public boolean isPurchasedAddon()
   {
      return purchasedAddon;
   }

   public boolean isSignWaiver()
   {
      return signWaiver;
   }

   public boolean isTeamCaptain()
   {
      return teamCaptain;
   }

   public void setBibNumber(String bibNumber)
   {
      this.bibNumber = bibNumber;
   }

   public void setCheckedIn(boolean checkedIn)
   {
      this.checkedIn = checkedIn;
   }

   public void setDivision(String division)
   {
      this.division = division;
   }

   public void setEmail(String email)
   {
      this.email = email;
   }

   public void setEmergencyContactName(String emergencyContactName)
   {
      this.emergencyContactName = emergencyContactName;
   }

   public void setEmergencyContactPhone(String emergencyContactPhone)
   {
      this.emergencyContactPhone = emergencyContactPhone;
   }

   public void setId(long id)
   {
      this.id = id;
   }

   public void setMembershipSnapshot(String membershipSnapshot)
   {
      this.membershipSnapshot = membershipSnapshot;
   }

   public void setOnSiteCustomContent(LocalCustomContent[] onSiteCustomContent)
   {
      this.onSiteCustomContent = onSiteCustomContent;
   }

   public void setParticipantName(String participantName)
   {
      this.participantName = participantName;
   }

   public void setPriceCategoryId(long priceCategoryId)
   {
      this.priceCategoryId = priceCategoryId;
   }

   public void setPurchasedAddons(LocalPurchasedAddons[] purchasedAddons)
   {
      this.purchasedAddons = purchasedAddons;
   }

   public void setQuestions(LocalQuestion[] questions)
   {
      this.questions = questions;
   }

   public void setSignWaiver(boolean signWaiver)
   {
      this.signWaiver = signWaiver;
   }

   public void setTeamName(String teamName)
   {
      this.teamName = teamName;
   }

   public void setWave(String wave)
   {
      this.wave = wave;
   }

}
