/*
 * Implements the empty VoidService, adding nothing beyond ServiceBase, which receives the given
 * context.
 */
package pelmelix.impl;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceContext;

import pelmelix.api.VoidService;

public class VoidServiceImpl extends ServiceBase implements
    VoidService
{

    public VoidServiceImpl(ServiceContext aContext)
    {
        super(aContext);
    }

}
