#!/usr/bin/env python3
"""Stand-in for TrackPay's server, which cannot be had here: python3 stubs/server.py [port]

Answers the app's form POSTs from data.json beside it, keeps sessions and changed passwords in
memory, and serves the photos that data.json names. Success: 200 and a JSON object of strings; a
refusal: its status, the message as the body. The port defaults to app_server_url's, 8431.
"""
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
FIELDS = ("employeeFlag", "employeeEmployeeId", "personName", "instituteName", "registrationNum",
          "instituteBranchName", "instituteBranchShortName", "instituteCourseName",
          "instituteLevelName", "instituteLevelSectionName")
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
USERS = {user["userId"]: user for user in DATA["users"]}
PEOPLE = {person["qrCodeId"]: person for person in DATA["people"]}
SESSIONS = {}  # sessionId -> userId


class Refusal(Exception):
    pass


def session_user(form):
    if "userId" not in form or SESSIONS.get(form.get("sessionId")) != form["userId"]:
        raise Refusal(401, "Your session has ended; please sign in again")
    return USERS[form["userId"]]


def sign_in(form, host):
    user = USERS.get(form.get("userId"))
    if user is None or user["password"] != form.get("password"):
        raise Refusal(401, "Wrong user id or password")
    session_id = uuid.uuid4().hex
    SESSIONS[session_id] = user["userId"]
    return {"userId": user["userId"], "sessionId": session_id, "roleCode": user["roleCode"]}


def qr_code_id_submit(form, host):
    user = session_user(form)
    person = PEOPLE.get(form.get("qrCodeId"))
    if person is None:
        raise Refusal(412, "Unknown QR code id")
    if person["institute"] != user["institute"]:
        raise Refusal(409, "The person belongs to another institute")
    reply = {field: person.get(field, "") for field in FIELDS}
    reply["paymentStatus"] = person["paymentStatus"].get(form.get("facilityCode"), "U")
    reply["photoPathname"] = "http://%s/%s" % (host, person["photo"]) if "photo" in person else ""
    return reply


def change_password(form, host):
    user = session_user(form)
    if user["password"] != form.get("currentPassword"):
        raise Refusal(403, "The current password is wrong")
    user["password"] = form.get("newPassword", "")
    return {"userId": user["userId"]}


def sign_out(form, host):
    session_user(form)
    del SESSIONS[form["sessionId"]]
    return {"userId": form["userId"]}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        form = {key: values[0] for key, values in parse_qs(body).items()}
        api = {"/ap_jsws_sign_in": sign_in, "/ap_jsws_qr_code_id_submit": qr_code_id_submit,
               "/ap_jsws_change_password": change_password, "/ap_jsws_sign_out": sign_out}.get(self.path)
        try:
            if api is None:
                raise Refusal(404, "No such API")
            self.reply(200, json.dumps(api(form, self.headers["Host"])).encode(), "application/json")
        except Refusal as refusal:
            self.reply(refusal.args[0], refusal.args[1].encode(), "text/plain; charset=utf-8")

    def do_GET(self):
        photos = [person["photo"] for person in DATA["people"] if "photo" in person]
        if self.path[1:] not in photos:
            return self.reply(404, b"", "text/plain")
        with open(os.path.join(HERE, self.path[1:]), "rb") as photo:
            self.reply(200, photo.read(), "image/png")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8431), Handler)
    print("stand-in server listening", flush=True)
    server.serve_forever()
