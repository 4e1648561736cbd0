package se.galtavia.system;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static native entry points for mounting, device nodes, interfaces, cache, ownership and
 * permissions; the mode constants combine with bitwise OR, e.g. RWX_USR | R_GRP | R_OTH gives 484
 * (octal 0744) for setMode.
 */
public class FileSystem {
	/**
	 * Permission bits follow the usual octal layout: user 0700 is 448, group 070 is 56 and others
	 * 07 is 7.
	 */
	public static final int R_USR = 256;
	public static final int W_USR = 128;
	public static final int X_USR = 64;
	/**
	 * Equal to R_USR | W_USR | X_USR (256 + 128 + 64).
	 */
	public static final int RWX_USR = 448;
	public static final int R_GRP = 32;
	public static final int W_GRP = 16;
	public static final int X_GRP = 8;
	/**
	 * Equal to R_GRP | W_GRP | X_GRP (32 + 16 + 8).
	 */
	public static final int RWX_GRP = 56;
	public static final int R_OTH = 4;
	public static final int W_OTH = 2;
	public static final int X_OTH = 1;
	/**
	 * Equal to R_OTH | W_OTH | X_OTH (4 + 2 + 1).
	 */
	public static final int RWX_OTH = 7;

	/**
	 * Attach a file system to the VFS
	 * @param name the name of the file system (e.g. "ext2fs")
	 * @param device the device name (e.g. "/dev/flash0").
	 *        May be null, e.g. for memfs file systems
	 */
	public native static void mount(String name, String device)
			throws IOException;

	/**
	 * Detach a file system from the VFS
	 * @param path the device name (e.g. "/dev/flash0").
	 */
	public native static void umount(String path)
			throws IOException;

	/**
	 * Create a device node.
	 * Device nodes are vnodes in the VFS of type VDEV or VCHR. Whenever a
	 * lookup gets to such a vnode, the major and minor device numbers are
	 * passed to the mount method for the file system that is currently
	 * mounted on that path.
	 * E.g. if a file system mounted at /dev mounts a flash file system
	 * ext2fs (major=1, minor=0), and then calls mknod(), a call to mount()
	 * is made and the ext2fs file system is attached to the VFS:
	 * FileSystem.mknod("/dev/flash", '?', 1, 0);
	 * FileSystem.mount("ext2fs", "/dev/flash");
	 * @param name The name of the device node in the device file system
	 * @param type The character to print in an ls listing. E.g. 'S'
	 * @param major major device number
	 * @param minor minor device number
	 */
	public native static void mknod(String name, char type, int major, int minor)
			throws IOException;

	/**
	 * Activate an interface
	 * @param name the name of the interface (e.g. "en0")
	 */
	public native static void up(String name)
			throws IOException;

	/**
	 * Deactivate an interface
	 * @param name the name of the interface (e.g. "en0")
	 */
	public native static void down(String name)
			throws IOException;

	/**
	 * Write out a file system's cache.
	 * Writes out a file system's cache. Make sure to do this before turning
	 * off the power as that might otherwise lead to loss of data.
	 */
	public native static void syncCache()
			throws IOException;

	/**
	 * Get the number of dirty cache buffers for a particular file system.
	 */
	public native static int getCacheDirty();

	/**
	 * Set dirty cache buffers for a particular file system.
	 */
	public native static void setCacheDirty(int device);

	/**
	 * Set a file´s or directory´s permissions
	 */
	public native static void setMode(String path, int mode)
			throws FileNotFoundException;

	/**
	 * Set a file´s or directory´s owner
	 */
	public native static void setOwner(String path, int owner)
			throws FileNotFoundException;

	/**
	 * Set a file´s or directory´s group
	 */
	public native static void setGroup(String path, int group)
			throws FileNotFoundException;

	/**
	 * Get a file´s or directory´s permissions
	 */
	public native static int getMode(String path)
			throws FileNotFoundException;

	/**
	 * Get a file´s or directory´s owner
	 */
	public native static int getOwner(String path)
			throws FileNotFoundException;

	/**
	 * Get a file´s or directory´s group
	 */
	public native static int getGroup(String path)
			throws FileNotFoundException;
	/**
	 * Creates a temporary RAM disk.
	 * To prevent too senseless allocations, the size must be a multiple of 128kB.
	 * @param size The number of bytes to allocate (must be multiple of 128*1024)
	 */
	public native static void createRamdisk(int size)
			throws IOException;

	/**
	 * Destroys the temporary RAM disk.
	 */
	public native static void destroyRamdisk()
			throws IOException;
	/**
	 * Get the total size of a file system
	 */
	public native static int getTotalSize(String path)
			throws IOException;

	/**
	 * Get the free size of a file system
	 */
	public native static int getFreeSize(String path)
			throws IOException;
}
