/*
 * Declares an empty service interface whose session data type is Void.
 */
package pelmelix.api;

import com.pv.service.ServiceInterface;

@ServiceInterface(sessionDataType = Void.class)
public interface VoidService
{
}
