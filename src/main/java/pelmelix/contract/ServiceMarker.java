package pelmelix.contract;

import com.pv.service.ServiceInterface;

/**
 * Marker interface for service interfaces.
 */
@ServiceInterface
public interface ServiceMarker
{
    // This interface is really empty.
}
