// Command server stands in for GoVPN's backend, which can't be had here, on this machine:
//   - the VPN endpoint (-vpn): reads the client's marker line, refuses an empty one ("ERR ..."),
//     else answers "OK <address>" with an address from 10.8.0.0/24, then reads IP packets as frames
//     (2-byte big-endian length, then the packet), answers each IPv4 ICMP echo request with its
//     echo reply and drops every other packet;
//   - HTTP (-http): /featured serves the servers of data/featured.json, allowed only where that
//     file marks them free (it recognises no key); /validate refuses every activation key; /update
//     serves the manifest of data/update.json for a file in the data folder, which /files/ serves.
//
// Each listener prints its address on a line of its own ("vpn 127.0.0.1:7000").
package main

import (
	"bufio"
	"encoding/binary"
	"encoding/json"
	"flag"
	"fmt"
	"io"
	"log"
	"net"
	"net/http"
	"os"
	"path/filepath"
	"strings"
	"sync/atomic"
)

func main() {
	vpnAddr := flag.String("vpn", "127.0.0.1:7000", "address of the VPN endpoint")
	httpAddr := flag.String("http", "127.0.0.1:8080", "address of the HTTP endpoints")
	dataDir := flag.String("data", "stubs/server/data", "folder of featured.json, update.json and the update's file")
	flag.Parse()

	vpn, err := net.Listen("tcp", *vpnAddr)
	if err != nil {
		log.Fatal(err)
	}
	web, err := net.Listen("tcp", *httpAddr)
	if err != nil {
		log.Fatal(err)
	}
	fmt.Println("vpn", vpn.Addr())
	fmt.Println("http", web.Addr())
	go serveVPN(vpn)
	log.Fatal(http.Serve(web, handler(*dataDir)))
}

func serveVPN(listener net.Listener) {
	var clients atomic.Int32
	for {
		conn, err := listener.Accept()
		if err != nil {
			log.Fatal(err)
		}
		go func() {
			defer conn.Close()
			if err := serveClient(conn, 2+clients.Add(1)%250); err != nil && err != io.EOF {
				log.Print(err)
			}
		}()
	}
}

func serveClient(conn net.Conn, host int32) error {
	reader := bufio.NewReader(conn)
	marker, err := reader.ReadString('\n')
	if err != nil {
		return err
	}
	if strings.TrimSpace(marker) == "" {
		_, err = fmt.Fprintln(conn, "ERR empty marker")
		return err
	}
	if _, err := fmt.Fprintf(conn, "OK 10.8.0.%d\n", host); err != nil {
		return err
	}
	for {
		var size [2]byte
		if _, err := io.ReadFull(reader, size[:]); err != nil {
			return err
		}
		packet := make([]byte, binary.BigEndian.Uint16(size[:]))
		if _, err := io.ReadFull(reader, packet); err != nil {
			return err
		}
		if reply := echoReply(packet); reply != nil {
			if _, err := conn.Write(append(size[:], reply...)); err != nil {
				return err
			}
		}
	}
}

// echoReply returns the reply to an IPv4 ICMP echo request, or nil for any other packet.
func echoReply(packet []byte) []byte {
	if len(packet) < 20 || packet[0]>>4 != 4 || packet[9] != 1 {
		return nil
	}
	headerLen := int(packet[0]&0x0f) * 4
	if len(packet) < headerLen+8 || packet[headerLen] != 8 {
		return nil
	}
	reply := append([]byte(nil), packet...)
	copy(reply[12:16], packet[16:20])
	copy(reply[16:20], packet[12:16])
	reply[headerLen] = 0
	setChecksum(reply[:headerLen], 10)
	setChecksum(reply[headerLen:], 2)
	return reply
}

func setChecksum(data []byte, at int) {
	data[at], data[at+1] = 0, 0
	var sum uint32
	for i := 0; i+1 < len(data); i += 2 {
		sum += uint32(binary.BigEndian.Uint16(data[i:]))
	}
	if len(data)%2 == 1 {
		sum += uint32(data[len(data)-1]) << 8
	}
	for sum > 0xffff {
		sum = sum&0xffff + sum>>16
	}
	binary.BigEndian.PutUint16(data[at:], ^uint16(sum))
}

func handler(dataDir string) http.Handler {
	mux := http.NewServeMux()
	mux.HandleFunc("/featured", func(w http.ResponseWriter, r *http.Request) {
		var servers []struct {
			ID        int64    `json:"id"`
			Name      string   `json:"name"`
			Address   string   `json:"address"`
			Countries []string `json:"countries"`
			Free      bool     `json:"free"`
		}
		if err := readJSON(filepath.Join(dataDir, "featured.json"), &servers); err != nil {
			http.Error(w, err.Error(), http.StatusInternalServerError)
			return
		}
		featured := []map[string]interface{}{}
		for _, s := range servers {
			featured = append(featured, map[string]interface{}{"id": s.ID, "name": s.Name,
				"address": s.Address, "countries": s.Countries, "allowed": s.Free})
		}
		writeJSON(w, featured)
	})
	mux.HandleFunc("/validate", func(w http.ResponseWriter, r *http.Request) {
		writeJSON(w, map[string]interface{}{"valid": false,
			"error": "this stand-in server accepts no activation key"})
	})
	mux.HandleFunc("/update", func(w http.ResponseWriter, r *http.Request) {
		var update struct{ Version, FileName string }
		err := readJSON(filepath.Join(dataDir, "update.json"), &update)
		var stat os.FileInfo
		if err == nil {
			stat, err = os.Stat(filepath.Join(dataDir, update.FileName))
		}
		if err != nil {
			http.Error(w, err.Error(), http.StatusInternalServerError)
			return
		}
		writeJSON(w, map[string]interface{}{"version": update.Version,
			"timestamp": stat.ModTime().UTC().Format("2006-01-02T15:04:05Z"),
			"url":       "http://" + r.Host + "/files/" + update.FileName,
			"fileName":  update.FileName, "fileSize": stat.Size()})
	})
	mux.Handle("/files/", http.StripPrefix("/files/", http.FileServer(http.Dir(dataDir))))
	return mux
}

func readJSON(path string, v interface{}) error {
	data, err := os.ReadFile(path)
	if err != nil {
		return err
	}
	return json.Unmarshal(data, v)
}

func writeJSON(w http.ResponseWriter, v interface{}) {
	w.Header().Set("Content-Type", "application/json")
	json.NewEncoder(w).Encode(v)
}
