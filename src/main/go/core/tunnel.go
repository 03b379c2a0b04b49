package core

import (
	"bufio"
	"encoding/binary"
	"errors"
	"fmt"
	"io"
	"net"
	"os"
	"strings"
	"sync"
	"sync/atomic"
	"syscall"
	"time"
)

// VPNStatus is the tunnel's state.
type VPNStatus struct {
	Connected  bool
	Server     string
	AssignedIP string
}

// TrafficStats counts the bytes of the packets relayed since the tunnel came up.
type TrafficStats struct {
	BytesIn  int64
	BytesOut int64
	MbIn     float64
	MbOut    float64
}

const dialTimeout = 10 * time.Second

type tunnelState struct {
	fd       int
	hasFD    bool
	status   VPNStatus
	conn     net.Conn
	tun      *os.File
	relays   sync.WaitGroup
	bytesIn  atomic.Int64
	bytesOut atomic.Int64
}

// SetTUNFD hands over the VPN interface's descriptor; the core owns it from then on.
func (c *VPNCore) SetTUNFD(fd int64) {
	c.mu.Lock()
	c.tunnel.fd, c.tunnel.hasFD = int(fd), true
	c.mu.Unlock()
}

func (c *VPNCore) sendStatus(status, server, assignedIP, reason string) {
	payload := map[string]string{"status": status, "server": server, "assignedIP": assignedIP}
	if status == "error" {
		payload["error"] = reason
	}
	c.emit("gui_status", toJSON(payload))
}

// Connect dials the VPN server (host:port), sends the marker and, once the server has assigned
// an address, relays packets between the VPN interface and the server until Disconnect.
func (c *VPNCore) Connect(server, marker string) error {
	c.log("INFO", "connecting to %s", server)
	c.sendStatus("connecting", server, "", "")
	conn, reader, ip, err := handshake(server, marker)
	if err == nil {
		err = c.startRelay(conn, reader, server, ip)
	}
	if err != nil {
		c.log("ERROR", "connect to %s failed: %v", server, err)
		c.sendStatus("error", server, "", err.Error())
		return err
	}
	c.log("INFO", "connected to %s as %s", server, ip)
	c.sendStatus("connected", server, ip, "")
	return nil
}

// handshake sends the marker as one line and reads "OK <ip>" or "ERR <reason>" back.
func handshake(server, marker string) (net.Conn, *bufio.Reader, string, error) {
	conn, err := net.DialTimeout("tcp", server, dialTimeout)
	if err != nil {
		return nil, nil, "", err
	}
	conn.SetDeadline(time.Now().Add(dialTimeout))
	reader := bufio.NewReader(conn)
	_, err = conn.Write([]byte(marker + "\n"))
	line := ""
	if err == nil {
		line, err = reader.ReadString('\n')
	}
	if err != nil {
		conn.Close()
		return nil, nil, "", err
	}
	conn.SetDeadline(time.Time{})
	answer, arg, _ := strings.Cut(strings.TrimSpace(line), " ")
	if answer != "OK" || arg == "" {
		conn.Close()
		return nil, nil, "", fmt.Errorf("server refused: %s", strings.TrimSpace(line))
	}
	return conn, reader, arg, nil
}

func (c *VPNCore) startRelay(conn net.Conn, reader *bufio.Reader, server, ip string) error {
	c.mu.Lock()
	defer c.mu.Unlock()
	t := &c.tunnel
	if !t.hasFD {
		conn.Close()
		return errors.New("no VPN interface")
	}
	if t.status.Connected {
		conn.Close()
		return errors.New("already connected")
	}
	// Non-blocking, so that closing the descriptor ends a pending read.
	if err := syscall.SetNonblock(t.fd, true); err != nil {
		conn.Close()
		return err
	}
	t.tun = os.NewFile(uintptr(t.fd), "tun")
	t.hasFD = false
	t.conn = conn
	t.status = VPNStatus{Connected: true, Server: server, AssignedIP: ip}
	t.bytesIn.Store(0)
	t.bytesOut.Store(0)
	trace := c.config.TracePackets
	t.relays.Add(2)
	go c.relay(t.tun, conn, reader, true, trace)
	go c.relay(t.tun, conn, reader, false, trace)
	return nil
}

// relay copies packets one way: outgoing, each packet read from the VPN interface goes to the
// server as a frame (2-byte big-endian length, then the packet); incoming, each frame read from
// the server is written to the VPN interface.
func (c *VPNCore) relay(tun *os.File, conn net.Conn, reader io.Reader, outgoing, trace bool) {
	defer c.tunnel.relays.Done()
	var err error
	for err == nil {
		var packet []byte
		if outgoing {
			if packet, err = readPacket(tun); err == nil {
				err = writeFrame(conn, packet)
			}
		} else if packet, err = readFrame(reader); err == nil {
			_, err = tun.Write(packet)
		}
		if err != nil {
			break
		}
		if outgoing {
			c.tunnel.bytesOut.Add(int64(len(packet)))
		} else {
			c.tunnel.bytesIn.Add(int64(len(packet)))
		}
		if trace {
			c.log("DEBUG", "packet %s", describePacket(outgoing, packet))
		}
	}
	c.mu.Lock()
	current := c.tunnel.conn == conn
	c.mu.Unlock()
	if current {
		c.log("ERROR", "relay stopped: %v", err)
		go c.Disconnect()
	}
}

func readPacket(tun io.Reader) ([]byte, error) {
	buf := make([]byte, 65535)
	n, err := tun.Read(buf)
	return buf[:n], err
}

func writeFrame(w io.Writer, packet []byte) error {
	frame := make([]byte, 2+len(packet))
	binary.BigEndian.PutUint16(frame, uint16(len(packet)))
	copy(frame[2:], packet)
	_, err := w.Write(frame)
	return err
}

func readFrame(r io.Reader) ([]byte, error) {
	var size [2]byte
	if _, err := io.ReadFull(r, size[:]); err != nil {
		return nil, err
	}
	packet := make([]byte, binary.BigEndian.Uint16(size[:]))
	_, err := io.ReadFull(r, packet)
	return packet, err
}

// describePacket tells a packet's direction, length and, for IPv4, addresses and protocol.
func describePacket(outgoing bool, packet []byte) string {
	direction := "in"
	if outgoing {
		direction = "out"
	}
	if len(packet) < 20 || packet[0]>>4 != 4 {
		return fmt.Sprintf("%s len=%d", direction, len(packet))
	}
	return fmt.Sprintf("%s len=%d %s -> %s proto=%d", direction, len(packet),
		net.IP(packet[12:16]), net.IP(packet[16:20]), packet[9])
}

// Disconnect stops the relay, closes the connection and the VPN interface and resets the status.
func (c *VPNCore) Disconnect() error {
	c.mu.Lock()
	t := &c.tunnel
	conn, tun := t.conn, t.tun
	if tun == nil && t.hasFD {
		tun = os.NewFile(uintptr(t.fd), "tun")
	}
	server := t.status.Server
	t.conn, t.tun, t.hasFD, t.status = nil, nil, false, VPNStatus{}
	c.mu.Unlock()
	if conn != nil {
		conn.Close()
	}
	if tun != nil {
		tun.Close()
	}
	t.relays.Wait()
	c.log("INFO", "disconnected from %s", server)
	c.sendStatus("disconnected", server, "", "")
	return nil
}

// GetStatus returns a copy of the tunnel's status.
func (c *VPNCore) GetStatus() *VPNStatus {
	c.mu.Lock()
	defer c.mu.Unlock()
	status := c.tunnel.status
	return &status
}

// GetTrafficStats returns the bytes relayed each way.
func (c *VPNCore) GetTrafficStats() *TrafficStats {
	in, out := c.tunnel.bytesIn.Load(), c.tunnel.bytesOut.Load()
	return &TrafficStats{BytesIn: in, BytesOut: out, MbIn: float64(in) / 1048576, MbOut: float64(out) / 1048576}
}
