package sellemex.iserver;

import romexis_lib_proxy.iserver.IRomexisProxy;

/** The server's imaging services: images, studies, overlays and their files. */
public interface IImagingProxy extends IRomexisProxy {
}
