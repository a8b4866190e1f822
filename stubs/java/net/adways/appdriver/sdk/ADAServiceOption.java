// Stand-in for the AppDriver SDK's ADAServiceOption: options for ADAService, none of which are set.
package net.adways.appdriver.sdk;

public class ADAServiceOption {
}
