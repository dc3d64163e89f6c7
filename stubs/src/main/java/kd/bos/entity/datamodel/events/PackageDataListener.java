// Stand-in for the host platform's listener of the packaging of a list's cells for the client.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
