/*
 * Creates local players by reflection: the constructor takes a class name from the module's
 * moduleData, and createPlayer loads that class and invokes its Context constructor with the
 * service context.
 */
package com.pv.twonkysdk.dmr.impl;

import android.content.Context;

import com.pv.localplayer.ILocalPlayer;
import com.pv.service.ServiceException;
import com.pv.service.ServiceInterface;
import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;
import com.pv.utils.Log;

@ServiceInterface(sessionDataType = Void.class)
public class LocalPlayerFactory extends ServiceBase
{
   private String className;

   public LocalPlayerFactory(ServiceContext context)
   {
      super(context);
      className = (String) context.getServiceModuleInfo().moduleData;
   }
   
   public ILocalPlayer createPlayer() throws ServiceException
   {
      try
      {
         return (ILocalPlayer)Class.forName(className).getConstructor(Context.class)
                  .newInstance(getContext());
      }
      catch(Exception ex)
      { 
         Log.e("LocalPlayerFactory", "error creating local player", ex);
         // Any failure, such as a missing class or constructor or a failed cast, is logged and
         // rethrown as a ServiceException.
         throw ServiceException.getExceptionForService(ex, getServiceInfo());
      }
   }
}
