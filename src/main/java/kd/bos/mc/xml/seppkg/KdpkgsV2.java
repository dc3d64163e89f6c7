package kd.bos.mc.xml.seppkg;

import kd.bos.mc.xml.pkg.Kdpkgs;

/**
 * The description file of a separate patch, as read from its place among the warehouse's separate patches.
 */
public class KdpkgsV2 extends Kdpkgs {
}
