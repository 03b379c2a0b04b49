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
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the OS's VPN interface: the builder takes the interface's settings, and establish()
 * hands the app one end of a pair of connected loopback datagram sockets of this machine, each
 * datagram one IP packet. [peer] is the other end, where the packets that the app's tunnel
 * delivers arrive and where packets are sent into it.
 */
@Implements(VpnService.Builder::class)
class VpnInterface {
    companion object {
        /** The network's end of the last interface established. */
        var peer: DatagramChannel? = null
            private set

        /** The app's ends: the core owns their descriptors, so they are kept and never closed here. */
        private val appEnds = mutableListOf<DatagramChannel>()

        /** An IPv4 ICMP echo request from the interface's address to the VPN server's. */
        fun echoRequest(): ByteArray {
            val packet = ByteArray(28)
            val header = byteArrayOf(0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0, 10, 0, 0, 2, 10, 8, 0, 1)
            header.copyInto(packet)
            byteArrayOf(8, 0, 0, 0, 0, 7, 0, 1).copyInto(packet, 20)
            checksum(packet, 0, 20, 10)
            checksum(packet, 20, 28, 22)
            return packet
        }

        private fun checksum(packet: ByteArray, from: Int, to: Int, at: Int) {
            var sum = 0
            for (i in from until to step 2) {
                sum += ((packet[i].toInt() and 0xff) shl 8) or (packet[i + 1].toInt() and 0xff)
            }
            while (sum > 0xffff) sum = (sum and 0xffff) + (sum ushr 16)
            packet[at] = (sum.inv() ushr 8).toByte()
            packet[at + 1] = sum.inv().toByte()
        }

        /** Tells an IPv4 packet's addresses and, for ICMP, its type. */
        fun describe(packet: ByteArray): String {
            fun address(at: Int) = packet.copyOfRange(at, at + 4).joinToString(".") { (it.toInt() and 0xff).toString() }
            val icmp = if (packet[9].toInt() == 1) " icmp type ${packet[20]}" else ""
            return "${packet.size} bytes ${address(12)} -> ${address(16)}$icmp"
        }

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

    @RealObject
    private lateinit var builder: VpnService.Builder

    // The real methods parse addresses with Android's InetAddress.parseNumericAddress.
    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    // The real method asks the system's package service, which Robolectric does not run.
    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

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
