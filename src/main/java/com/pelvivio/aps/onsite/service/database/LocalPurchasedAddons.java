/*
 * Holds one purchased add-on as a plain bean that Jackson fills through its setters. Fields absent
 * from the JSON stay null, and unknown keys are skipped because of the class annotation.
 */
package com.pelvivio.aps.onsite.service.database;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One purchased add-on of a registration stored in the local database. Quantity and given are
 * kept as text, the way the local add-on fulfilment JSON carries them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LocalPurchasedAddons
{
   /**
    * The product id is held as text too, so no numeric parsing or range check happens here.
    */
   private String productId;
   /**
    * name and productName are separate fields, and neither falls back to the other, so either may
    * be null while the other is set.
    */
   private String name;
   private String productName;
   private String description;
   private String imageThumbnailUrl;
   private String imageId;
   /**
    * Quantity and given are not parsed here; null or non-numeric text is stored as it arrives.
    */
   private String quantity;
   private String given;

   public String getProductId()
   {
      return productId;
   }

   public void setProductId(String productId)
   {
      this.productId = productId;
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getProductName()
   {
      return productName;
   }

   public void setProductName(String productName)
   {
      this.productName = productName;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getImageThumbnailUrl()
   {
      return imageThumbnailUrl;
   }

   public void setImageThumbnailUrl(String imageThumbnailUrl)
   {
      this.imageThumbnailUrl = imageThumbnailUrl;
   }

   public String getImageId()
   {
      return imageId;
   }

   public void setImageId(String imageId)
   {
      this.imageId = imageId;
   }

   public String getQuantity()
   {
      return quantity;
   }

   public void setQuantity(String quantity)
   {
      this.quantity = quantity;
   }

   public String getGiven()
   {
      return given;
   }

   public void setGiven(String given)
   {
      this.given = given;
   }
}
