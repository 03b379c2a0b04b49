package core

import (
	"bufio"
	"fmt"
	"net"
	"strings"
	"syscall"
	"testing"
	"time"
)

// vpnServer answers the handshake with answer and then sends every frame it gets back.
func vpnServer(t *testing.T, answer string) string {
	listener, err := net.Listen("tcp", "127.0.0.1:0")
	if err != nil {
		t.Fatal(err)
	}
	t.Cleanup(func() { listener.Close() })
	go func() {
		for {
			conn, err := listener.Accept()
			if err != nil {
				return
			}
			reader := bufio.NewReader(conn)
			reader.ReadString('\n')
			fmt.Fprintln(conn, answer)
			for {
				frame, err := readFrame(reader)
				if err != nil || writeFrame(conn, frame) != nil {
					conn.Close()
					break
				}
			}
		}
	}()
	return listener.Addr().String()
}

// tunPair returns the two ends of a datagram socket pair: one for the core, one for the device.
func tunPair(t *testing.T) (int, int) {
	fds, err := syscall.Socketpair(syscall.AF_UNIX, syscall.SOCK_DGRAM, 0)
	if err != nil {
		t.Fatal(err)
	}
	t.Cleanup(func() { syscall.Close(fds[1]) })
	return fds[0], fds[1]
}

func TestRelayCarriesPacketsBothWays(t *testing.T) {
	c := NewVPNCore()
	coreEnd, device := tunPair(t)
	c.SetTUNFD(int64(coreEnd))
	if err := c.Connect(vpnServer(t, "OK 10.8.0.9"), "m"); err != nil {
		t.Fatal(err)
	}
	if s := c.GetStatus(); !s.Connected || s.AssignedIP != "10.8.0.9" {
		t.Fatalf("status %+v", s)
	}
	for _, packet := range []string{"first packet", "second"} {
		syscall.Write(device, []byte(packet))
		buf := make([]byte, 100)
		syscall.SetsockoptTimeval(device, syscall.SOL_SOCKET, syscall.SO_RCVTIMEO, &syscall.Timeval{Sec: 5})
		n, err := syscall.Read(device, buf)
		if err != nil || string(buf[:n]) != packet {
			t.Fatalf("got %q, %v; want %q", buf[:max(n, 0)], err, packet)
		}
	}
	// The incoming count follows the write to the device.
	for i := 0; i < 100 && c.GetTrafficStats().BytesIn < 18; i++ {
		time.Sleep(10 * time.Millisecond)
	}
	if s := c.GetTrafficStats(); s.BytesIn != 18 || s.BytesOut != 18 {
		t.Errorf("stats %+v", s)
	}
	c.Disconnect()
	if c.GetStatus().Connected {
		t.Error("still connected after Disconnect")
	}
}

func TestRefusedHandshakeLeavesStatusDisconnected(t *testing.T) {
	c := NewVPNCore()
	var statuses []string
	c.SetEventListener(listenerFunc(func(typ, payload string) {
		if typ == "gui_status" {
			statuses = append(statuses, payload)
		}
	}))
	coreEnd, _ := tunPair(t)
	c.SetTUNFD(int64(coreEnd))
	err := c.Connect(vpnServer(t, "ERR empty marker"), "")
	if err == nil || !strings.Contains(err.Error(), "ERR empty marker") {
		t.Fatalf("got %v", err)
	}
	if c.GetStatus().Connected || len(statuses) != 2 || !strings.Contains(statuses[1], `"status":"error"`) {
		t.Errorf("status %+v, events %v", c.GetStatus(), statuses)
	}
}

type listenerFunc func(typ, payload string)

func (f listenerFunc) OnEvent(typ, payload string) { f(typ, payload) }
