/*
 * Stand-in for the platform's IOrgService.
 */
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> getAllOrg(String viewNumber);
}
