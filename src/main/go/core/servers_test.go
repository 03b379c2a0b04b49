package core

import (
	"net"
	"testing"
)

func TestCheckMyServers(t *testing.T) {
	for data, ok := range map[string]bool{
		`[]`: true,
		`[{"name":"a","address":"h:1","countries":["NL"],"type":"vpn"}]`: true,
		`{"name":"a","address":"h:1"}`:                                   false,
		`[{"name":"a"}]`:                                                 false,
		`[{"name":"a","address":1}]`:                                     false,
		`["a"]`:                                                          false,
		`[{"name":"a","address":"h:1"}`:                                  false,
	} {
		if err := checkMyServers(data); (err == nil) != ok {
			t.Errorf("%s: got %v", data, err)
		}
	}
}

func TestPingResultFields(t *testing.T) {
	listener, err := net.Listen("tcp", "127.0.0.1:0")
	if err != nil {
		t.Fatal(err)
	}
	open := listener.Addr().String()
	closedListener, _ := net.Listen("tcp", "127.0.0.1:0")
	closed := closedListener.Addr().String()
	closedListener.Close()
	defer listener.Close()

	got := ping(open)
	if !got.Success || got.Na || got.Host != "127.0.0.1" || got.Address != open ||
		got.MinMs > got.AvgMs || got.AvgMs > got.MaxMs {
		t.Errorf("open port: %+v", got)
	}
	if got := ping(closed); got.Success || got.Na || got.Host != "127.0.0.1" {
		t.Errorf("closed port: %+v", got)
	}
	for _, address := range []string{"no-port", "host.invalid:1"} {
		if got := ping(address); !got.Na || got.Success {
			t.Errorf("%s: %+v", address, got)
		}
	}
}
