/*
 * Runs an MdnsManager as a service. doStart loads the three mimetype lists and the photo
 * placeholder through the DmrConfiguration singleton, whose asset file is parsed until one load
 * succeeds, builds the manager from them and starts it with start3. doStop closes and releases the
 * manager and clears the field, so disableOtherAppleRenderers does nothing while stopped.
 */
package com.pv.twonkysdk.dmr.impl;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.twonkysdk.Enums;
import com.pv.twonkysdk.dmr.ProxyPlayer;

import pelmelix.dmr.MdnsManager;

public class ProxyPlayerService extends ServiceBase implements ProxyPlayer
{

   MdnsManager proxyPlayer;

   public ProxyPlayerService(ServiceContext context)
   {
      super(context);
   }

   @Override
   protected void doStart() throws Exception
   {
      super.doStart();
      // getMimeType returns null for a list missing from the XML or after a failed load, and
      // getPhotoPlaceholder can return null; these nulls are passed to MdnsManager unchanged.
      DmrConfiguration dmrManager = DmrConfiguration.getInstance().load(getContext());
      proxyPlayer = new MdnsManager(getContext(),
              dmrManager.getMimeType(DmrConfiguration.DmrType.APPLETV),
              dmrManager.getMimeType(DmrConfiguration.DmrType.AIRTUNES),
              dmrManager.getMimeType(DmrConfiguration.DmrType.APPLETV_NOAIRTUNES),
              dmrManager.getPhotoPlaceholder());
      proxyPlayer.start3();
   }

   @Override
   protected void doStop()
   {
      super.doStop();
      if (proxyPlayer != null) 
      {
         proxyPlayer.close();
         proxyPlayer.release();
         proxyPlayer = null;
      }
   }

   /**
    * Disables all other AirTunes/AirPlay renderers except the selected one.
    * 
    * @param renderer
    *            the bookmark of the renderer to keep enabled
    */
   public void disableOtherAppleRenderers(Enums.Bookmark renderer) 
   {
      if (proxyPlayer != null) 
         proxyPlayer.openBookmark(renderer.toString());
   }
}
