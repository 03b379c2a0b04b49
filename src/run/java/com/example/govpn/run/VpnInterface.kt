package com.example.govpn.run

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the OS's VPN interface: establish() hands the app one end of a pair of connected
 * loopback datagram sockets of this machine, each datagram one IP packet, and [peer] is the other
 * end, where the packets that the app's tunnel delivers arrive and where packets are sent into it.
 */
@Implements(VpnService.Builder::class)
class VpnInterface {
    companion object {
        /** The network's end of the last interface established. */
        var peer: DatagramChannel? = null
            private set

        /** The app's ends: the core owns their descriptors, so they are kept and never closed here. */
        private val appEnds = mutableListOf<DatagramChannel>()

        /** Sends one packet into the interface and returns the first packet that comes back. */
        fun exchange(packet: ByteArray, timeoutMs: Long = 5000): ByteArray? {
            val channel = peer ?: return null
            channel.write(ByteBuffer.wrap(packet))
            val buffer = ByteBuffer.allocate(65535)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                if (channel.receive(buffer) != null) {
                    return buffer.array().copyOf(buffer.position())
                }
                Thread.sleep(10)
            }
            return null
        }
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val loopback = InetAddress.getLoopbackAddress()
        val app = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        val network = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
        app.connect(network.localAddress)
        network.connect(app.localAddress)
        network.configureBlocking(false)
        appEnds.add(app)
        peer = network
        val fd = app.javaClass.getMethod("getFDVal").apply { isAccessible = true }.invoke(app) as Int
        return Descriptor(fd, ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY))
    }

    /** Hands over the socket's descriptor as detachFd does with the VPN interface's. */
    private class Descriptor(private val fd: Int, placeholder: ParcelFileDescriptor) :
        ParcelFileDescriptor(placeholder) {
        override fun detachFd(): Int = fd
    }
}
